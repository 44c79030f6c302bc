// Stand-in for the Pangu-style chat and embedding model service: answers ".../chat/completions"
// (plain or as an event stream, with a word-list moderation block) and ".../embeddings".
package stubs;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Pangu-style model service. The reply is computed from the last message (see
 * {@link StubModel#reply}); a prompt containing a blocked word (any letter case) is refused.
 */
public class PanguStub extends StubServer {
    /** Reply given instead of an answer when the prompt contains a blocked word. */
    public static final String REFUSAL = "Sorry, I can't talk about that.";

    private final Set<String> blocked;

    /** Starts on {@code port} (0 = free port), refusing prompts that contain any of {@code blockedWords}. */
    public PanguStub(int port, Collection<String> blockedWords) throws IOException {
        super(port);
        blocked = blockedWords.stream().map(String::trim).filter(w -> !w.isEmpty())
            .map(w -> w.toLowerCase(Locale.ROOT)).collect(Collectors.toUnmodifiableSet());
        start();
    }

    public PanguStub(int port) throws IOException {
        this(port, List.of());
    }

    @Override
    protected void handle(Call call) throws IOException {
        call.require("POST");
        if (call.path().endsWith("/chat/completions")) {
            chat(call, call.json());
        } else if (call.path().endsWith("/embeddings")) {
            call.reply(200, StubModel.embeddings(call.json()));
        } else {
            throw new HttpError(404, "no such endpoint: " + call.path());
        }
    }

    private boolean isBlocked(String prompt) {
        String lower = prompt.toLowerCase(Locale.ROOT);
        return blocked.stream().anyMatch(lower::contains);
    }

    /**
     * Plain answer, or with {@code "stream":true} one {@code data:} event per reply piece, then
     * {@code event:{"token_number":n}}; a blocked prompt streams only the moderation event.
     */
    private void chat(Call call, JSONObject request) throws IOException {
        String prompt = StubModel.lastMessage(request);
        String id = UUID.randomUUID().toString();
        long created = System.currentTimeMillis() / 1000;
        boolean refused = isBlocked(prompt);
        String reply = refused ? REFUSAL : StubModel.reply(prompt);
        if (!request.getBooleanValue("stream")) {
            call.reply(200, obj("id", id, "created", created,
                "choices", List.of(choice(reply)), "usage", StubModel.usage(prompt, reply)));
            return;
        }
        call.stream();
        if (refused) {
            call.send("event:moderation\ndata:" + toJson(obj("suggestion", "block", "reply", REFUSAL)));
            return;
        }
        List<String> pieces = StubModel.pieces(reply);
        for (String piece : pieces) {
            call.send("data:" + toJson(obj("id", id, "created", String.valueOf(created),
                "choices", List.of(choice(piece)))));
        }
        call.send("event:" + toJson(obj("token_number", pieces.size())));
    }

    private static JSONObject choice(String content) {
        return obj("index", 0, "message", obj("role", "assistant", "content", content));
    }
}
