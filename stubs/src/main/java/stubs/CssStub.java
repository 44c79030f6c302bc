// Stand-in for the search service's embedding endpoint and its document-splitting tasks
// (multipart upload to ".../doc-search/files", result from ".../doc-search/tasks/{id}").
package stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Search-service stand-in. Embeddings use {@link StubModel#embed}. An uploaded file is "parsed"
 * at once: pages are its UTF-8 text cut at form feeds, components the pages' paragraphs.
 */
public class CssStub extends StubServer {
    private static final Pattern BOUNDARY = Pattern.compile("boundary=(?:\"([^\"]+)\"|([^;\\s]+))");
    private static final Pattern NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    /** An uploaded document. */
    private record Task(String fileName, byte[] content, String mode) {
    }

    /** One multipart part. */
    private record Part(String name, String fileName, byte[] content) {
    }

    private final Map<String, Task> tasks = new ConcurrentHashMap<>();

    public CssStub(int port) throws IOException {
        super(port);
        start();
    }

    @Override
    protected void handle(Call call) throws IOException {
        String path = call.path();
        if (path.endsWith("/doc-search/files")) {
            call.require("POST");
            upload(call);
        } else if (path.matches(".*/doc-search/tasks/[^/]+")) {
            call.require("GET");
            call.reply(200, result(path.substring(path.lastIndexOf('/') + 1)));
        } else if (path.contains("/doc-search/")) {
            throw new HttpError(404, "no such endpoint: " + path);
        } else {
            call.require("POST");
            embedding(call);
        }
    }

    /** {@code {"query":[..]}} to one vector per text, in order. */
    private void embedding(Call call) throws IOException {
        long start = System.nanoTime();
        JSONArray query = call.json().getJSONArray("query");
        if (query == null || query.isEmpty()) {
            throw new HttpError(400, "query must be a non-empty list of texts");
        }
        List<float[]> vectors = new ArrayList<>();
        for (int i = 0; i < query.size(); i++) {
            vectors.add(StubModel.embed(query.getString(i)));
        }
        call.reply(200, obj("embedding", vectors, "ret", 0, "msg", "success",
            "coast", (System.nanoTime() - start) / 1e6f));
    }

    /** Stores the multipart {@code file} part (and {@code mode}) under a new task id. */
    private void upload(Call call) throws IOException {
        String type = call.header("Content-Type");
        Matcher m = BOUNDARY.matcher(type == null ? "" : type);
        if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") || !m.find()) {
            throw new HttpError(400, "expected multipart/form-data with a boundary");
        }
        Map<String, Part> parts = parseMultipart(call.bytes(), m.group(1) != null ? m.group(1) : m.group(2));
        Part file = parts.get("file");
        if (file == null || file.fileName() == null) {
            throw new HttpError(400, "missing file part 'file'");
        }
        Part mode = parts.get("mode");
        String id = UUID.randomUUID().toString();
        tasks.put(id, new Task(file.fileName(), file.content(),
            mode == null ? null : new String(mode.content(), StandardCharsets.UTF_8)));
        call.reply(200, obj("task_id", id));
    }

    /**
     * Splits a multipart body into parts by name. Each part follows a "--boundary" line, has
     * headers up to a blank line, and its content ends right before the next "\r\n--boundary".
     */
    static Map<String, Part> parseMultipart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new HashMap<>();
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int lineEnd = at + delimiter.length;
            if (lineEnd + 2 > body.length || (body[lineEnd] == '-' && body[lineEnd + 1] == '-')) {
                break;
            }
            int headersEnd = indexOf(body, blank, lineEnd);
            int end = headersEnd < 0 ? -1 : indexOf(body, next, headersEnd + 4);
            if (end < 0) {
                throw new HttpError(400, "malformed multipart body");
            }
            String headers = new String(body, lineEnd, headersEnd - lineEnd, StandardCharsets.UTF_8);
            Matcher name = NAME.matcher(headers);
            Matcher fileName = FILENAME.matcher(headers);
            if (name.find()) {
                parts.put(name.group(1), new Part(name.group(1), fileName.find() ? fileName.group(1) : null,
                    Arrays.copyOfRange(body, headersEnd + 4, end)));
            }
            at = end + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** The parsed-document answer for a task; 404 for an unknown id. */
    private JSONObject result(String id) {
        Task task = tasks.get(id);
        if (task == null) {
            throw new HttpError(404, "no such task: " + id);
        }
        String text = new String(task.content(), StandardCharsets.UTF_8).replace("\r\n", "\n");
        JSONArray pages = new JSONArray();
        for (String page : text.split("\f")) {
            JSONArray components = new JSONArray();
            for (String paragraph : page.split("\n[ \t]*\n")) {
                if (!paragraph.isBlank()) {
                    components.add(obj("type", "text", "text", paragraph.trim()));
                }
            }
            pages.add(obj("page_num", pages.size() + 1, "preview_image_url", null, "components", components));
        }
        String name = task.fileName();
        int dot = name.lastIndexOf('.');
        return obj("task_status", "success", "task_desc", "parsed", "result", obj(
            "doc_id", id, "doc_name", name, "doc_type", dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT),
            "preview_file_url", null, "original_file", name, "file_size", task.content().length, "pages", pages));
    }
}
