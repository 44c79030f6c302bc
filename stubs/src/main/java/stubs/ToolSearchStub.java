// Stand-in for the tool search service: stores tool metadata ("database") and finds tools whose
// description shares words with a query ("query"), all in memory.
package stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/** Tool search service on any path; POST {@code {"function":"database"|"query","content":..}}. */
public class ToolSearchStub extends StubServer {
    private final List<JSONObject> tools = new CopyOnWriteArrayList<>();

    public ToolSearchStub(int port) throws IOException {
        super(port);
        start();
    }

    @Override
    protected void handle(Call call) throws IOException {
        call.require("POST");
        JSONObject request = call.json();
        String function = request.getString("function");
        if ("database".equals(function)) {
            JSONArray content = request.get("content") instanceof JSONArray a ? a : null;
            if (content == null) {
                throw new HttpError(400, "content must be a list of tool metas");
            }
            for (int i = 0; i < content.size(); i++) {
                JSONObject meta = content.getJSONObject(i);
                tools.add(obj("toolIds", meta.getJSONArray("toolIds"), "toolDesc", meta.getString("toolDesc")));
            }
            call.reply(200, obj("result", "success", "count", content.size()));
        } else if ("query".equals(function)) {
            call.reply(200, query(request.getString("content")));
        } else {
            throw new HttpError(400, "unknown function: " + function);
        }
    }

    /** Stored metas sharing at least one distinct word with {@code text}, most shared first. */
    private List<JSONObject> query(String text) {
        Set<String> asked = new HashSet<>(StubModel.words(text));
        return tools.stream()
            .map(meta -> {
                Set<String> words = new HashSet<>(StubModel.words(meta.getString("toolDesc")));
                words.retainAll(asked);
                return Map.entry(meta, words.size());
            })
            .filter(e -> e.getValue() > 0)
            .sorted(Comparator.comparingInt(e -> -e.getValue()))
            .map(Map.Entry::getKey)
            .collect(Collectors.toList());
    }
}
