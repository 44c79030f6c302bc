// Stand-in for the web search service: ranks a small bundled corpus of made-up pages
// (websearch-corpus.json) by word overlap with the query.
package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Web search on any path: {@code GET ?query=..&limit=..}. When an app key is set, requests must
 * carry {@code X-HW-ID: user} and {@code X-HW-APPKEY: appKey}, else 401.
 */
public class WebSearchStub extends StubServer {
    private final JSONArray corpus;
    private final String user;
    private final String appKey;

    /** Starts on {@code port}; an empty {@code appKey} turns the header check off. */
    public WebSearchStub(int port, String user, String appKey) throws IOException {
        super(port);
        this.user = user == null ? "" : user;
        this.appKey = appKey == null ? "" : appKey;
        try (InputStream in = WebSearchStub.class.getResourceAsStream("/websearch-corpus.json")) {
            if (in == null) {
                throw new IOException("websearch-corpus.json is not on the classpath");
            }
            corpus = JSON.parseArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        start();
    }

    public WebSearchStub(int port) throws IOException {
        this(port, "", "");
    }

    /**
     * Pages sharing at least one distinct word with the query, most shared words first (ties: higher
     * authorityScore, then corpus order), at most {@code limit} (default 10).
     */
    @Override
    protected void handle(Call call) throws IOException {
        call.require("GET");
        if (!appKey.isEmpty() && !(user.equals(call.header("X-HW-ID")) && appKey.equals(call.header("X-HW-APPKEY")))) {
            throw new HttpError(401, "X-HW-ID / X-HW-APPKEY missing or wrong");
        }
        String query = call.query("query");
        if (query == null) {
            throw new HttpError(400, "query parameter is required");
        }
        int limit;
        try {
            limit = call.query("limit") == null ? 10 : Integer.parseInt(call.query("limit"));
        } catch (NumberFormatException e) {
            throw new HttpError(400, "limit must be a number");
        }
        Set<String> asked = new HashSet<>(StubModel.words(query));
        int[] overlap = new int[corpus.size()];
        for (int i = 0; i < corpus.size(); i++) {
            JSONObject page = corpus.getJSONObject(i);
            Set<String> words = new HashSet<>(StubModel.words(
                page.getString("title") + " " + page.getString("content") + " " + page.getString("desc")));
            words.retainAll(asked);
            overlap[i] = words.size();
        }
        List<Object> pages = IntStream.range(0, corpus.size()).filter(i -> overlap[i] > 0).boxed()
            .sorted(Comparator.<Integer>comparingInt(i -> -overlap[i])
                .thenComparing(i -> -corpus.getJSONObject(i).getDoubleValue("authorityScore")))
            .limit(Math.max(limit, 0))
            .map(corpus::get)
            .collect(Collectors.toList());
        call.reply(200, obj("webPages", pages));
    }
}
