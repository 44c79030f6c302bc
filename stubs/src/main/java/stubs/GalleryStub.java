// Stand-in for the Gallery-style chat model service: one endpoint taking a prompt (plus history)
// and answering with text choices, plainly or as an event stream.
package stubs;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

/** Gallery-style chat service on any path; the reply is computed from {@code prompt}. */
public class GalleryStub extends StubServer {
    public GalleryStub(int port) throws IOException {
        super(port);
        start();
    }

    /** Plain answer, or with {@code "stream":true} one {@code data:} event per reply piece. */
    @Override
    protected void handle(Call call) throws IOException {
        call.require("POST");
        JSONObject request = call.json();
        String prompt = request.getString("prompt");
        if (prompt == null) {
            throw new HttpError(400, "prompt is required");
        }
        String reply = StubModel.reply(prompt);
        String id = UUID.randomUUID().toString();
        long created = System.currentTimeMillis() / 1000;
        if (!request.getBooleanValue("stream")) {
            call.reply(200, obj("id", id, "created", created,
                "choices", List.of(obj("index", 0, "text", reply)), "usage", StubModel.usage(prompt, reply)));
            return;
        }
        call.stream();
        for (String piece : StubModel.pieces(reply)) {
            call.send("data:" + toJson(obj("id", id, "created", created,
                "choices", List.of(obj("index", 0, "text", piece)))));
        }
    }
}
