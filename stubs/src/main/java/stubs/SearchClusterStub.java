// An in-memory stand-in for a search cluster with semantic-search fields, answering the
// Elasticsearch 7.10 REST calls the SDK's vector store makes (create/exists/settings, bulk,
// refresh, search, delete-by-query). "Semantic" relevance is approximated by word overlap.
package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * In-memory search cluster speaking enough of the Elasticsearch 7.10 REST protocol for the
 * high-level REST client: indices with settings, bulk indexing, word-overlap search and
 * delete-by-query. It is served by a minimal HTTP/1.1 listener (one request per connection);
 * all state lives in this object.
 */
public class SearchClusterStub {

    /** One index: flat ("index.x.y") settings, documents by id, and a sequence-number counter. */
    private static final class Index {
        final Map<String, Object> settings = new LinkedHashMap<>();
        final Map<String, Doc> docs = new LinkedHashMap<>();
        long seqNo;
    }

    private record Doc(JSONObject source, long version) { }

    /** A request that must be answered with an ES-style error. */
    private static final class EsError extends RuntimeException {
        final int status;
        final String type;

        EsError(int status, String type, String reason) {
            super(reason);
            this.status = status;
            this.type = type;
        }
    }

    private final Map<String, Index> indices = new LinkedHashMap<>();
    private final ServerSocket socket;

    /** Binds 127.0.0.1:{@code port} (0 picks a free port) and starts serving. */
    public SearchClusterStub(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::serve, "search-cluster-stub");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Base URL of this stub, e.g. {@code http://127.0.0.1:9200}. */
    public String url() {
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    /** Stops accepting connections. */
    public void stop() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    /** Accepts connections until stopped; each is served on its own daemon thread. */
    private void serve() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                Thread t = new Thread(() -> exchange(s), "search-cluster-stub-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return; // socket closed by stop()
            }
        }
    }

    /**
     * Serves one HTTP/1.1 request and closes the connection. Hand-rolled rather than
     * com.sun.net.httpserver because the REST client may send a request-target without a
     * leading slash ("idx/_search"), which HttpServer rejects before any handler runs.
     */
    private void exchange(Socket s) {
        try (s) {
            s.setSoTimeout(30_000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] requestLine = readLine(in).split(" ");
            int length = 0;
            boolean chunked = false;
            for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
                String name = h.substring(0, Math.max(h.indexOf(':'), 0)).trim();
                String value = h.substring(h.indexOf(':') + 1).trim();
                length = name.equalsIgnoreCase("Content-Length") ? Integer.parseInt(value) : length;
                chunked |= name.equalsIgnoreCase("Transfer-Encoding") && value.equalsIgnoreCase("chunked");
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (chunked) {
                for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) {
                    body.write(in.readNBytes(n));
                }
            } else {
                body.write(in.readNBytes(length));
            }
            String method = requestLine[0];
            String path = URI.create(requestLine[1]).getPath();
            Object[] answer = handle(method, path, body.toString(StandardCharsets.UTF_8));
            byte[] bytes = method.equals("HEAD") ? new byte[0] : (byte[]) answer[1];
            // Any status other than 200 or 404 (such as 403, 405 or 409) gets the reason phrase
            // "Bad Request" in this stub, unlike Elasticsearch, which sends the phrase that
            // matches the status.
            String head = "HTTP/1.1 " + answer[0] + " " + switch ((int) answer[0]) {
                case 200 -> "OK";
                case 404 -> "Not Found";
                default -> "Bad Request";
            } + "\r\n"
                    + "Content-Type: application/json; charset=UTF-8\r\nContent-Length: " + bytes.length
                    + "\r\nConnection: close\r\n\r\n";
            OutputStream out = s.getOutputStream();
            out.write(head.getBytes(StandardCharsets.US_ASCII));
            out.write(bytes);
            out.flush();
        } catch (IOException | RuntimeException e) {
            // client went away or sent garbage; nothing useful to answer
        }
    }

    /** One CRLF-terminated line (without the terminator); "" at end of stream. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    /** Routes a request; returns {status, JSON body bytes}. */
    private synchronized Object[] handle(String method, String path, String body) {
        int status = 200;
        Object answer;
        try {
            answer = route(method, path.replaceAll("^/+|/+$", "").split("/"), body);
        } catch (EsError e) {
            status = e.status;
            answer = error(e.type, e.getMessage(), status);
        } catch (RuntimeException e) {
            status = 400;
            answer = error("parse_exception", String.valueOf(e.getMessage()), status);
        }
        if (answer instanceof Integer code) {
            status = code;
        }
        String json = JSON.toJSONString(answer, SerializerFeature.WriteMapNullValue);
        return new Object[] {status, json.getBytes(StandardCharsets.UTF_8)};
    }

    /** Dispatches on method and path segments; returns a JSON value, or an Integer status for HEAD. */
    private Object route(String method, String[] p, String body) {
        boolean post = method.equals("POST") || method.equals("PUT");
        if (p.length == 1 && p[0].equals("_bulk") && post) {
            return bulk(null, body);
        }
        if (p.length == 1 && !p[0].isEmpty() && !p[0].startsWith("_")) {
            if (method.equals("HEAD")) {
                return indices.containsKey(p[0]) ? 200 : 404;
            }
            if (method.equals("PUT")) {
                return createIndex(p[0], body);
            }
        }
        if (p.length == 2 && !p[0].startsWith("_")) {
            switch (method + " " + p[1]) {
                case "POST _bulk", "PUT _bulk":
                    return bulk(p[0], body);
                case "GET _settings":
                    return getSettings(p[0]);
                case "POST _refresh", "GET _refresh":
                    // Refresh only checks that the index exists here, because bulk writes are
                    // searchable at once in this stub; Elasticsearch does not show newly indexed
                    // documents to search until a refresh.
                    index(p[0]);
                    return ordered("_shards", shards());
                case "POST _search", "GET _search":
                    return search(p[0], body);
                case "POST _delete_by_query":
                    return deleteByQuery(p[0], body);
                default:
                    break;
            }
        }
        throw new EsError(400, "illegal_argument_exception",
                "no handler found for uri [/" + String.join("/", p) + "] and method [" + method + "]");
    }

    /** {@code PUT /{index}}: stores the (flattened) settings of a new index. */
    private Object createIndex(String name, String body) {
        if (indices.containsKey(name)) {
            throw new EsError(400, "resource_already_exists_exception",
                    "index [" + name + "] already exists");
        }
        Index idx = new Index();
        JSONObject req = body.isBlank() ? new JSONObject() : JSON.parseObject(body, Feature.OrderedField);
        flatten("", req.getJSONObject("settings"), idx.settings);
        indices.put(name, idx);
        return ordered("acknowledged", true, "shards_acknowledged", true, "index", name);
    }

    /** Flattens nested settings into "index."-prefixed dotted keys; scalars become strings. */
    private static void flatten(String prefix, Map<String, Object> in, Map<String, Object> out) {
        if (in == null) {
            return;
        }
        for (Map.Entry<String, Object> e : in.entrySet()) {
            String key = prefix + e.getKey();
            if (e.getValue() instanceof Map<?, ?> m) {
                @SuppressWarnings("unchecked") Map<String, Object> sub = (Map<String, Object>) m;
                flatten(key + ".", sub, out);
            } else {
                Object v = e.getValue() instanceof Collection<?> c
                        ? c.stream().map(String::valueOf).toList() : String.valueOf(e.getValue());
                out.put(key.startsWith("index.") ? key : "index." + key, v);
            }
        }
    }

    /** {@code GET /{index}/_settings}: the stored settings, nested again. */
    private Object getSettings(String name) {
        JSONObject root = new JSONObject(true);
        index(name).settings.forEach((key, value) -> {
            String[] parts = key.split("\\.");
            JSONObject node = root;
            for (int i = 0; i < parts.length - 1; i++) {
                if (!(node.get(parts[i]) instanceof JSONObject)) {
                    node.put(parts[i], new JSONObject(true));
                }
                node = node.getJSONObject(parts[i]);
            }
            node.put(parts[parts.length - 1], value);
        });
        // Only the settings given at creation come back in this stub, unlike Elasticsearch, which
        // also reports settings it sets itself, such as index.number_of_shards, index.uuid and
        // index.creation_date.
        return Map.of(name, Map.of("settings", root));
    }

    /** {@code POST [/{index}]/_bulk}: applies index/create/delete actions from the ndjson body. */
    private Object bulk(String defaultIndex, String body) {
        long start = System.currentTimeMillis();
        List<String> lines = Arrays.stream(body.split("\n")).filter(l -> !l.isBlank()).toList();
        JSONArray items = new JSONArray();
        boolean errors = false;
        for (int i = 0; i < lines.size(); i++) {
            JSONObject action = JSON.parseObject(lines.get(i), Feature.OrderedField);
            String op = action.keySet().iterator().next();
            JSONObject meta = action.getJSONObject(op);
            String name = meta.getString("_index") != null ? meta.getString("_index") : defaultIndex;
            String id = meta.getString("_id") != null ? meta.getString("_id") : UUID.randomUUID().toString();
            JSONObject item = ordered("_index", name, "_type", "_doc", "_id", id);
            boolean write = op.equals("index") || op.equals("create");
            // An "update" action still uses up the following source line, but it is then answered
            // with "unsupported bulk action"; Elasticsearch applies bulk updates.
            boolean hasSource = write || op.equals("update");
            JSONObject source = hasSource && i + 1 < lines.size()
                    ? JSON.parseObject(lines.get(++i), Feature.OrderedField) : null;
            Index idx = name == null ? null : indices.computeIfAbsent(name, n -> new Index());
            Doc old = idx == null ? null : idx.docs.get(id);
            boolean conflict = op.equals("create") && old != null;
            boolean blocked = idx != null && "true".equals(idx.settings.get("index.blocks.write"));
            String problem = name == null ? "index is missing"
                    : !(write || op.equals("delete")) ? "unsupported bulk action [" + op + "]"
                    : write && source == null ? "source is missing"
                    : conflict ? "[" + id + "]: version conflict, document already exists"
                    : blocked ? "index [" + name + "] blocked by: [FORBIDDEN/8/index write (api)];" : null;
            if (problem != null) {
                errors = true;
                item.put("status", conflict ? 409 : blocked ? 403 : 400);
                item.put("error", ordered("type", conflict ? "version_conflict_engine_exception"
                        : blocked ? "cluster_block_exception" : "illegal_argument_exception", "reason", problem));
            } else {
                boolean delete = op.equals("delete");
                long version = old == null ? 1 : old.version() + 1;
                if (delete) {
                    idx.docs.remove(id);
                } else {
                    idx.docs.put(id, new Doc(source, version));
                }
                item.put("_version", version);
                item.put("result", delete ? (old == null ? "not_found" : "deleted")
                        : old == null ? "created" : "updated");
                item.put("_shards", shards());
                item.put("_seq_no", idx.seqNo++);
                item.put("_primary_term", 1);
                item.put("status", delete ? (old == null ? 404 : 200) : old == null ? 201 : 200);
            }
            items.add(Map.of(op, item));
        }
        return ordered("took", System.currentTimeMillis() - start, "errors", errors, "items", items);
    }

    /** {@code POST /{index}/_search}: scores every document against the query, best first. */
    private Object search(String name, String body) {
        long start = System.currentTimeMillis();
        Index idx = index(name);
        JSONObject req = body.isBlank() ? new JSONObject() : JSON.parseObject(body);
        int size = req.containsKey("size") ? req.getIntValue("size") : 10;
        int from = req.getIntValue("from");
        List<JSONObject> hits = new ArrayList<>();
        idx.docs.forEach((id, doc) -> {
            float score = score(req.getJSONObject("query"), doc.source());
            if (score > 0) {
                hits.add(ordered("_index", name, "_type", "_doc", "_id", id, "_score", score,
                        "_source", doc.source()));
            }
        });
        hits.sort((a, b) -> Float.compare(b.getFloatValue("_score"), a.getFloatValue("_score")));
        // The total is always the exact hit count with relation "eq" in this stub; Elasticsearch
        // by default stops counting at 10,000 and then reports relation "gte".
        Object max = hits.isEmpty() ? null : hits.get(0).get("_score");
        List<JSONObject> page = hits.subList(Math.min(from, hits.size()), Math.min(from + size, hits.size()));
        return ordered("took", System.currentTimeMillis() - start, "timed_out", false,
                "_shards", ordered("total", 1, "successful", 1, "skipped", 0, "failed", 0),
                "hits", ordered("total", ordered("value", hits.size(), "relation", "eq"),
                        "max_score", max, "hits", page));
    }

    /** {@code POST /{index}/_delete_by_query}: removes every document the query matches. */
    private Object deleteByQuery(String name, String body) {
        long start = System.currentTimeMillis();
        Index idx = index(name);
        JSONObject query = body.isBlank() ? null : JSON.parseObject(body).getJSONObject("query");
        int before = idx.docs.size();
        // Matching documents are removed at once, right in the map, with no conflicts or batching;
        // Elasticsearch deletes from a snapshot of what was last refreshed.
        idx.docs.values().removeIf(doc -> score(query, doc.source()) > 0);
        int deleted = before - idx.docs.size();
        return ordered("took", System.currentTimeMillis() - start, "timed_out", false,
                "total", deleted, "deleted", deleted, "batches", 1, "version_conflicts", 0, "noops", 0,
                "retries", ordered("bulk", 0, "search", 0), "throttled_millis", 0,
                "requests_per_second", -1.0, "throttled_until_millis", 0, "failures", List.of());
    }

    /**
     * Scores a document against a query: match_all gives 1; multi_match/match give the share of
     * distinct query words present in the named fields (all string fields when none are named);
     * bool sums its must clauses, and is 0 when any clause is 0.
     */
    private static float score(JSONObject query, JSONObject source) {
        if (query == null || query.containsKey("match_all")) {
            return 1f;
        }
        if (query.containsKey("bool")) {
            Object must = query.getJSONObject("bool").get("must");
            // Only "must" is read from a bool query in this stub; "filter", "should" and
            // "must_not" are ignored, so a bool with no must clauses scores 1 and matches every
            // document, unlike Elasticsearch, which applies those clauses.
            List<?> clauses = must instanceof List<?> l ? l : must == null ? List.of() : List.of(must);
            float sum = clauses.isEmpty() ? 1f : 0f;
            for (Object c : clauses) {
                float s = score((JSONObject) c, source);
                if (s == 0) {
                    return 0f;
                }
                sum += s;
            }
            return sum;
        }
        String text;
        List<String> fields = new ArrayList<>();
        if (query.containsKey("multi_match")) {
            JSONObject mm = query.getJSONObject("multi_match");
            text = mm.getString("query");
            if (mm.getJSONArray("fields") != null) {
                mm.getJSONArray("fields").forEach(f -> fields.add(String.valueOf(f)));
            }
        } else if (query.containsKey("match")) {
            Map.Entry<String, Object> e = query.getJSONObject("match").entrySet().iterator().next();
            fields.add(e.getKey());
            text = e.getValue() instanceof JSONObject o ? o.getString("query") : String.valueOf(e.getValue());
        } else {
            throw new EsError(400, "parsing_exception", "unsupported query " + query.keySet());
        }
        Set<String> wanted = words(text);
        if (wanted.isEmpty()) {
            return 0f;
        }
        StringBuilder docText = new StringBuilder();
        for (Map.Entry<String, Object> e : source.entrySet()) {
            // A "^boost" suffix is only cut off the field name here, so boosts do not change the
            // score as they do in Elasticsearch.
            boolean named = fields.stream().anyMatch(f -> f.replaceAll("\\^.*$", "").equals(e.getKey()));
            if (fields.isEmpty() ? e.getValue() instanceof String : named && e.getValue() != null) {
                docText.append(' ').append(e.getValue());
            }
        }
        Set<String> have = words(docText.toString());
        return (float) wanted.stream().filter(have::contains).count() / wanted.size();
    }

    /** Distinct lower-case words of a text, as the other stand-ins count them. */
    private static Set<String> words(String text) {
        return new HashSet<>(StubModel.words(text));
    }

    /** The named index, or a 404 index_not_found_exception. */
    private Index index(String name) {
        Index idx = indices.get(name);
        if (idx == null) {
            throw new EsError(404, "index_not_found_exception", "no such index [" + name + "]");
        }
        return idx;
    }

    private static JSONObject shards() {
        return ordered("total", 1, "successful", 1, "failed", 0);
    }

    /** ES-style error body: {"error":{"root_cause":[...],"type","reason"},"status"}. */
    private static JSONObject error(String type, String reason, int status) {
        JSONObject cause = ordered("type", type, "reason", reason);
        JSONObject err = ordered("root_cause", List.of(cause), "type", type, "reason", reason);
        return ordered("error", err, "status", status);
    }

    /** A JSON object keeping the given key/value pairs in order. */
    private static JSONObject ordered(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }
}
