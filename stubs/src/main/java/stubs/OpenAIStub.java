// Stand-in for an OpenAI-style chat and embedding service: ".../chat/completions" (plain or as an
// event stream ending in "data:[DONE]") and ".../embeddings", behind a Bearer key check.
package stubs;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

/**
 * OpenAI-style model service. Any non-empty Bearer key is accepted; a missing or malformed
 * {@code Authorization} header gets 401. The reply comes from the last message.
 */
public class OpenAIStub extends StubServer {
    public OpenAIStub(int port) throws IOException {
        super(port);
        start();
    }

    @Override
    protected void handle(Call call) throws IOException {
        String auth = call.header("Authorization");
        if (auth == null || !auth.matches("Bearer\\s+\\S.*")) {
            throw new HttpError(401, "missing or invalid Authorization: expected 'Bearer <key>'");
        }
        call.require("POST");
        JSONObject request = call.json();
        String model = request.getString("model");
        if (call.path().endsWith("/chat/completions")) {
            chat(call, request, model == null || model.isEmpty() ? "stub-model" : model);
        } else if (call.path().endsWith("/embeddings")) {
            JSONObject answer = obj("object", "list",
                "model", model == null || model.isEmpty() ? "stub-embedding" : model);
            answer.putAll(StubModel.embeddings(request));
            call.reply(200, answer);
        } else {
            throw new HttpError(404, "no such endpoint: " + call.path());
        }
    }

    /** Plain completion, or chunk events (content under "message") followed by {@code data:[DONE]}. */
    private void chat(Call call, JSONObject request, String model) throws IOException {
        String prompt = StubModel.lastMessage(request);
        String reply = StubModel.reply(prompt);
        String id = "chatcmpl-" + UUID.randomUUID();
        long created = System.currentTimeMillis() / 1000;
        if (!request.getBooleanValue("stream")) {
            call.reply(200, obj("id", id, "object", "chat.completion", "created", created, "model", model,
                "choices", List.of(obj("index", 0, "message", message(reply), "finish_reason", "stop")),
                "usage", StubModel.usage(prompt, reply)));
            return;
        }
        call.stream();
        for (String piece : StubModel.pieces(reply)) {
            call.send("data:" + toJson(obj("id", id, "object", "chat.completion.chunk", "created", created,
                "model", model, "choices", List.of(obj("index", 0, "message", message(piece))))));
        }
        call.send("data:[DONE]");
    }

    private static JSONObject message(String content) {
        return obj("role", "assistant", "content", content);
    }
}
