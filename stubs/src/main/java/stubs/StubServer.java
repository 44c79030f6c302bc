// Stand-in plumbing shared by every service stand-in in this module: a loopback HTTP server that
// routes on the request path (so absolute-form proxy requests work too), JSON and event-stream
// replies, and a record of the last request for tests to inspect.
package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of the stand-ins: binds 127.0.0.1, serves every path from one context and hands each
 * request to {@link #handle(Call)}. Subclasses call {@link #start()} at the end of their
 * constructor, once their own fields are set.
 */
public abstract class StubServer {
    private final HttpServer server;
    private final ExecutorService pool;
    private final AtomicInteger count = new AtomicInteger();
    private volatile Call last;

    /** Binds 127.0.0.1:{@code port} (0 picks a free port) without serving yet. */
    protected StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, getClass().getSimpleName());
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::dispatch);
    }

    /** Starts serving; called by each subclass as the last step of its constructor. */
    protected final void start() {
        server.start();
    }

    /** Answers one request; may throw {@link HttpError} to send a JSON error. */
    protected abstract void handle(Call call) throws IOException;

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public int requestCount() {
        return count.get();
    }

    /** First value of a header of the last request, any letter case; null if absent or no request. */
    public String lastHeader(String name) {
        Call c = last;
        List<String> values = c == null ? null : c.headers.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /** Body of the last request, decoded as UTF-8; null before the first request. */
    public String lastBody() {
        Call c = last;
        return c == null ? null : c.body();
    }

    public String lastMethod() {
        Call c = last;
        return c == null ? null : c.method();
    }

    public String lastPath() {
        Call c = last;
        return c == null ? null : c.path();
    }

    /** Request target of the last request as sent: absolute ("http://host/p") when it came via proxy. */
    public String lastUri() {
        Call c = last;
        return c == null ? null : c.exchange.getRequestURI().toString();
    }

    /** Reads and records the request, runs the handler and turns failures into JSON errors. */
    private void dispatch(HttpExchange exchange) {
        try {
            Call call = new Call(exchange);
            last = call;
            count.incrementAndGet();
            try {
                handle(call);
            } catch (HttpError e) {
                call.error(e.status, e.getMessage());
            } catch (RuntimeException e) {
                if (exchange.getResponseCode() < 0) {
                    call.error(500, String.valueOf(e));
                }
            }
        } catch (IOException ignored) {
            // the client went away; nothing left to answer
        } finally {
            exchange.close();
        }
    }

    /** Serialises to JSON, keeping null fields and never writing fastjson "$ref" links. */
    static String toJson(Object value) {
        return JSON.toJSONString(value, SerializerFeature.WriteMapNullValue,
            SerializerFeature.DisableCircularReferenceDetect);
    }

    /** Ordered JSON object from alternating keys and values. */
    static JSONObject obj(Object... keysAndValues) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }

    /** A failure answered as {@code {"error":{"code":status,"message":...}}}. */
    public static class HttpError extends RuntimeException {
        final int status;

        public HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One received request plus the ways to answer it. */
    protected static final class Call {
        private final HttpExchange exchange;
        private final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        private final byte[] bytes;

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            headers.putAll(exchange.getRequestHeaders());
            bytes = exchange.getRequestBody().readAllBytes();
        }

        String method() {
            return exchange.getRequestMethod();
        }

        /** Path of the request target; the same for origin-form and absolute-form requests. */
        String path() {
            String p = exchange.getRequestURI().getPath();
            return p == null || p.isEmpty() ? "/" : p;
        }

        String header(String name) {
            List<String> values = headers.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        byte[] bytes() {
            return bytes;
        }

        String body() {
            return new String(bytes, StandardCharsets.UTF_8);
        }

        /** Decoded value of a query parameter, or null. */
        String query(String name) {
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                if (key.equals(name)) {
                    return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
            return null;
        }

        /** Fails with 405 unless the request uses {@code method}. */
        void require(String method) {
            if (!method.equalsIgnoreCase(method())) {
                throw new HttpError(405, "method " + method() + " not allowed, use " + method);
            }
        }

        /** The body as a JSON object; 400 when it is not one. */
        JSONObject json() {
            try {
                JSONObject o = JSON.parseObject(body());
                if (o != null) {
                    return o;
                }
            } catch (RuntimeException e) {
                // reported below
            }
            throw new HttpError(400, "request body is not a JSON object");
        }

        void setHeader(String name, String value) {
            exchange.getResponseHeaders().set(name, value);
        }

        /** Sends {@code value} as the JSON body with the given status. */
        void reply(int status, Object value) throws IOException {
            byte[] out = toJson(value).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(status, out.length);
            exchange.getResponseBody().write(out);
        }

        void error(int status, String message) throws IOException {
            reply(status, obj("error", obj("code", status, "message", message)));
        }

        /** Starts a chunked 200 event-stream answer; each {@link #send} goes out at once. */
        Call stream() throws IOException {
            exchange.getResponseHeaders().set("Content-Type", "text/event-stream; charset=UTF-8");
            exchange.getResponseHeaders().set("Cache-Control", "no-cache");
            exchange.sendResponseHeaders(200, 0);
            return this;
        }

        /** Writes one event followed by the blank line that ends it, and flushes. */
        void send(String event) throws IOException {
            OutputStream out = exchange.getResponseBody();
            out.write((event + "\n\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }
}
