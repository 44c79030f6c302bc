/*
 * Tests how the streaming consumers turn server-sent text into callback tokens, collected chunks
 * and event strings. Each test feeds text straight into a consumer's onCharReceived through
 * reflection, with no HTTP connection. The tests cover a data event split across two buffers, and
 * complete pieces that fail to parse in the Pangu, OpenAI and gallery consumers. They also cover a
 * moderation block turned into the reply, merging chunks into one response, and reading completion
 * tokens from token events.
 */
package com.taldenex.pangu.dev.sdk.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.taldenex.pangu.dev.sdk.api.callback.StreamCallBack;
import com.taldenex.pangu.dev.sdk.api.llms.config.LLMConfig;
import com.taldenex.pangu.dev.sdk.client.gallery.GalleryClient;
import com.taldenex.pangu.dev.sdk.client.openai.OpenAIClient;
import com.taldenex.pangu.dev.sdk.client.pangu.PanguClient;
import com.taldenex.pangu.dev.sdk.client.pangu.chat.PanguChatChunk;
import com.taldenex.pangu.dev.sdk.exception.PanguDevSDKException;

import java.lang.reflect.Method;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.nio.IOControl;
import org.apache.http.nio.client.methods.AsyncCharConsumer;
import org.junit.jupiter.api.Test;

class StreamHelperTest {
    /**
     * HEL and LO are data events of the same chat id, "c1". Their contents joined give "Hello".
     */
    private static final String HEL = "data:{\"id\":\"c1\",\"created\":\"7\",\"choices\":[{\"message\":{\"content\":\"Hel\"}}]}";

    private static final String LO = "data:{\"id\":\"c1\",\"created\":\"7\",\"choices\":[{\"message\":{\"content\":\"lo\"}}]}";

    private static void receive(AsyncCharConsumer<HttpResponse> consumer, String text) throws Exception {
        // getDeclaredMethod searches only the consumer's own runtime class, so this lookup needs
        // that class itself to declare onCharReceived. setAccessible lets a protected method be
        // called from here.
        Method method = consumer.getClass().getDeclaredMethod("onCharReceived", CharBuffer.class, IOControl.class);
        method.setAccessible(true);
        method.invoke(consumer, CharBuffer.wrap(text), null);
    }

    @Test
    void eventSplitAcrossTwoBuffersIsJoinedAgain() throws Exception {
        RecordingCallBack callBack = new RecordingCallBack();
        List<PanguChatChunk> chunks = new ArrayList<>();
        List<String> events = new ArrayList<>();
        AsyncCharConsumer<HttpResponse> consumer = StreamHelper.getAsyncConsumer(callBack, "s1", chunks, events);
        // The first buffer holds the whole HEL event, then only the first 30 characters of LO. The
        // token for LO can only appear once the second buffer completes it.
        receive(consumer, HEL + "\n\n" + LO.substring(0, 30));
        // This buffer finishes LO and adds an event piece. The text after "event:" is stored in
        // the events list, not sent as a token.
        receive(consumer, LO.substring(30) + "\n\nevent:{\"token_number\":2}\n\n");
        assertEquals(Arrays.asList("Hel", "lo"), callBack.tokens);
        assertEquals(Collections.singletonList("{\"token_number\":2}"), events);
        // getAllRespFromChunk merges the two chunks: the contents "Hel" and "lo" are joined into
        // "Hello", and the id "c1" is kept.
        assertEquals("Hello", StreamHelper.getAllRespFromChunk(chunks).getChoices().get(0).getMessage().getContent());
        assertEquals("c1", StreamHelper.getAllRespFromChunk(chunks).getId());
    }

    @SuppressWarnings("unchecked")
    private static AsyncCharConsumer<HttpResponse> consumer(Object client, RecordingCallBack callBack)
        throws Exception {
        // Each client declares its own getAsyncConsumer(StreamCallBack, String, List), so it is
        // looked up on the concrete client class.
        Method method = client.getClass().getDeclaredMethod("getAsyncConsumer", StreamCallBack.class, String.class,
            List.class);
        method.setAccessible(true);
        return (AsyncCharConsumer<HttpResponse>) method.invoke(client, callBack, "s3", new ArrayList<>());
    }

    @Test
    void wholePiecesThatFailToParseAreDroppedNotJoined() throws Exception {
        RecordingCallBack callBack = new RecordingCallBack();
        // This three-argument overload takes no events list.
        AsyncCharConsumer<HttpResponse> pangu = StreamHelper.getAsyncConsumer(callBack, "s3", new ArrayList<>());
        // The token event carries no data. Because the next line must still yield exactly "Hel",
        // nothing from this piece may be kept in front of the next buffer.
        receive(pangu, "event:{\"token_number\":1}\n\n");
        receive(pangu, HEL + "\n\n");
        AsyncCharConsumer<HttpResponse> openAi = consumer(new OpenAIClient(LLMConfig.builder().build()), callBack);
        // A data event whose choices array is empty gives no token. The same holds for the gallery
        // consumer at 122.
        receive(openAi, "data:{\"choices\":[]}\n\n");
        receive(openAi, "data:{\"choices\":[{\"message\":{\"content\":\"Hi\"}}]}\n\n");
        AsyncCharConsumer<HttpResponse> gallery = consumer(new GalleryClient(), callBack);
        receive(gallery, "data:{\"choices\":[]}\n\n");
        // The gallery consumer reads a choice's "text" field, where the other consumers read
        // "message.content".
        receive(gallery, "data:{\"choices\":[{\"text\":\"Yo\"}]}\n\n");
        // Exactly one token comes from each consumer. Each piece that gave no token left nothing
        // behind that was joined to the following piece.
        assertEquals(Arrays.asList("Hel", "Hi", "Yo"), callBack.tokens);
    }

    @Test
    void moderationBlockBecomesTheReply() throws Exception {
        RecordingCallBack callBack = new RecordingCallBack();
        List<PanguChatChunk> chunks = new ArrayList<>();
        // A moderation event puts the "event:" and "data:" lines in one piece. With suggestion
        // "block", the reply text is sent as the only token.
        receive(StreamHelper.getAsyncConsumer(callBack, "s2", chunks, new ArrayList<>()),
            "event:moderation\ndata:{\"suggestion\":\"block\",\"reply\":\"Not allowed.\"}\n\n");
        assertEquals(Collections.singletonList("Not allowed."), callBack.tokens);
        // The stored chunk's id holds the suggestion, "block".
        assertEquals("block", chunks.get(0).getId());

        // An empty chunk list gives no response to merge, so the call throws.
        PanguDevSDKException e = assertThrows(PanguDevSDKException.class,
            () -> StreamHelper.getAllRespFromChunk(new ArrayList<>()));
        assertEquals("No valid stream response is obtained!", e.getMessage());
    }

    @Test
    void completionTokensComeFromTheFirstTokenEvent() throws Exception {
        // getCompletionTokens is private on PanguClient, so it is called through reflection.
        Method method = PanguClient.class.getDeclaredMethod("getCompletionTokens", List.class);
        method.setAccessible(true);
        PanguClient client = new PanguClient();
        // The first event with a numeric token_number wins: 9 is returned, and the later 4 is
        // ignored.
        assertEquals(9, method.invoke(client, Arrays.asList("{\"other\":1}", "{\"token_number\":9}",
            "{\"token_number\":4}")));
        assertEquals(0, method.invoke(client, Collections.singletonList("{\"other\":1}")));
        // A non-numeric token_number and text that is not JSON both give 0, the same as a missing
        // key.
        assertEquals(0, method.invoke(client, Collections.singletonList("{\"token_number\":\"x\"}")));
        assertEquals(0, method.invoke(client, Collections.singletonList("token_number broken")));
    }
}
