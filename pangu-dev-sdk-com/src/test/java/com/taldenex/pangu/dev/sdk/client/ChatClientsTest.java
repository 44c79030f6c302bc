/*
 * Exercises the Pangu, Gallery and OpenAI chat and embedding clients end to end against the local
 * servers held in stubs, checking both the answers and what each server received (path, URI,
 * headers, body). These servers answer with "Answer: " plus the last line of the last message and
 * stream it word by word, which the expected strings rely on. The helpers build Pangu configs with
 * IAM disabled, and RecordingCallBack collects stream events. Proxy settings, whether given in the
 * config or read from a resource bundle, and the document-answering skill are covered too.
 */
package com.taldenex.pangu.dev.sdk.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.taldenex.pangu.dev.sdk.StubsTestBase;
import com.taldenex.pangu.dev.sdk.api.config.HTTPConfig;
import com.taldenex.pangu.dev.sdk.api.config.IAMConfig;
import com.taldenex.pangu.dev.sdk.api.embedings.config.EmbeddingConfig;
import com.taldenex.pangu.dev.sdk.api.llms.LLM;
import com.taldenex.pangu.dev.sdk.api.llms.config.LLMConfig;
import com.taldenex.pangu.dev.sdk.api.llms.config.LLMConfigGallery;
import com.taldenex.pangu.dev.sdk.api.llms.config.LLMModuleConfig;
import com.taldenex.pangu.dev.sdk.api.llms.config.OpenAIConfig;
import com.taldenex.pangu.dev.sdk.api.llms.response.LLMResp;
import com.taldenex.pangu.dev.sdk.api.memory.bo.Document;
import com.taldenex.pangu.dev.sdk.client.gallery.GalleryClient;
import com.taldenex.pangu.dev.sdk.client.gallery.chat.GalleryChatResp;
import com.taldenex.pangu.dev.sdk.client.openai.OpenAIClient;
import com.taldenex.pangu.dev.sdk.client.openai.chat.OpenAIChatMessage;
import com.taldenex.pangu.dev.sdk.client.openai.chat.OpenAIChatResp;
import com.taldenex.pangu.dev.sdk.client.pangu.PanguClient;
import com.taldenex.pangu.dev.sdk.client.pangu.chat.PanguChatMessage;
import com.taldenex.pangu.dev.sdk.client.pangu.chat.PanguChatReq;
import com.taldenex.pangu.dev.sdk.client.pangu.chat.PanguChatResp;
import com.taldenex.pangu.dev.sdk.exception.PanguDevSDKException;
import com.taldenex.pangu.dev.sdk.skill.ask.DocAskStuffSkill;
import com.taldenex.pangu.dev.sdk.utils.ConfigLoadUtil;

import java.io.IOException;
import java.io.StringReader;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.PropertyResourceBundle;

import org.junit.jupiter.api.Test;

class ChatClientsTest extends StubsTestBase {
    /**
     * With IAM disabled no token is fetched, so no x-auth-token header is sent, as panguChat
     * checks.
     */
    static IAMConfig noIam() {
        return IAMConfig.builder().disabled(true).build();
    }

    /**
     * Minimal Pangu chat config: only the module URL and disabled IAM.
     */
    static LLMConfig pangu(String url) {
        return LLMConfig.builder().llmModuleConfig(LLMModuleConfig.builder().url(url).build()).iamConfig(noIam())
            .build();
    }

    /**
     * Reads the first choice's message text; fails if choices is empty or null.
     */
    private static String content(PanguChatResp resp) {
        return resp.getChoices().get(0).getMessage().getContent();
    }

    @Test
    void panguChat() {
        // The /v1 base is kept and chat/completions is appended, giving the path asserted below.
        PanguClient client = new PanguClient(pangu(stubs.pangu().url() + "/v1"));
        assertEquals("Answer: What is the capital of France?", content(client.createChat("What is the capital of France?")));
        // With a message list, only the last message is echoed, so earlier turns do not appear in
        // the answer.
        assertEquals("Answer: And of Italy?", content(client.createChat(Arrays.asList(
            PanguChatMessage.builder().role("user").content("What is the capital of France?").build(),
            PanguChatMessage.builder().role("assistant").content("Paris").build(),
            PanguChatMessage.builder().role("user").content("And of Italy?").build()))));
        // A message with no role and two lines is answered from its last line, line two.
        assertEquals("Answer: line two", content(client.createChat(PanguChatReq.builder()
            .messages(Collections.singletonList(PanguChatMessage.builder().content("line one\nline two").build()))
            .build())));
        assertEquals("/v1/chat/completions", stubs.pangu().lastPath());
        // Disabled IAM means no token header reached the server.
        assertNull(stubs.pangu().lastHeader("x-auth-token"));
    }

    @Test
    void panguStreamChat() {
        PanguClient client = new PanguClient(pangu(stubs.pangu().url()));
        RecordingCallBack callBack = new RecordingCallBack();
        PanguChatResp resp = client.createStreamChat("Tell me about Mars", callBack);
        assertEquals("Answer: Tell me about Mars", content(resp));
        // Each word streams as its own token with its trailing space, prefix first: five pieces
        // for this question.
        assertEquals(Arrays.asList("Answer: ", "Tell ", "me ", "about ", "Mars"), callBack.tokens);
        // The start hook fires once per stream, and the end hook receives the joined text.
        assertEquals(1, callBack.starts.size());
        assertEquals("Answer: Tell me about Mars", callBack.end);
        // the token_number event counts the streamed pieces
        assertEquals(5, resp.getUsage().getCompletionTokens());

        RecordingCallBack blocked = new RecordingCallBack();
        // A moderated word turns the stream into a refusal whose id is block and which counts zero
        // completion tokens.
        PanguChatResp refused = client.createStreamChat("say the forbiddenword", blocked);
        assertEquals("Sorry, I can't talk about that.", content(refused));
        assertEquals("block", refused.getId());
        assertEquals(0, refused.getUsage().getCompletionTokens());
    }

    @Test
    void streamFailureReachesOnError() throws Exception {
        // Binding port 0 picks a free port; closing the socket at once leaves nothing listening
        // there when the client connects.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        PanguClient client = new PanguClient(pangu("http://127.0.0.1:" + closedPort));
        RecordingCallBack callBack = new RecordingCallBack();
        // The connection failure both reaches the callback's error hook and is thrown as
        // PanguDevSDKException.
        assertThrows(PanguDevSDKException.class, () -> client.createStreamChat("hello", callBack));
        assertTrue(callBack.errorReported());
    }

    @Test
    void panguEmbeddings() {
        PanguClient client = new PanguClient(EmbeddingConfig.builder().url(stubs.pangu().url()).iamConfig(noIam())
            .build());
        // Repeating apple pie checks that equal texts give equal vectors and different texts
        // different ones, each 64 floats long.
        List<List<Float>> vectors = client.createEmbeddings(Arrays.asList("apple pie", "rocket engine", "apple pie"));
        assertEquals(3, vectors.size());
        assertEquals(64, vectors.get(0).size());
        assertNotEquals(vectors.get(0), vectors.get(1));
        assertEquals(vectors.get(0), vectors.get(2));
    }

    @Test
    void galleryChatAndStreamChat() {
        // The Gallery client takes the full infer URL in its own config type.
        GalleryClient client = new GalleryClient(LLMConfigGallery.builder()
            .llmModuleConfig(LLMModuleConfig.builder().url(stubs.gallery().url() + "/gallery/infer").build())
            .iamConfig(noIam()).build());
        GalleryChatResp resp = client.createChat("Name a red fruit");
        // Gallery answers carry text on the choice itself rather than in a message.
        assertEquals("Answer: Name a red fruit", resp.getChoices().get(0).getText());
        // History is a list of question-answer pairs, and the assertion checks it is sent
        // unchanged as the history field.
        client.createChat("And a yellow one?", Collections.singletonList(Arrays.asList("Name a red fruit", "Apple")));
        assertEquals("[[\"Name a red fruit\",\"Apple\"]]",
            JSON.parseObject(stubs.gallery().lastBody()).getString("history"));

        RecordingCallBack callBack = new RecordingCallBack();
        GalleryChatResp streamed = client.createStreamChat("Count to three", callBack);
        assertEquals("Answer: Count to three", streamed.getChoices().get(0).getText());
        assertEquals(Arrays.asList("Answer: ", "Count ", "to ", "three"), callBack.tokens);
        assertEquals("Answer: Count to three", callBack.end);
    }

    @Test
    void openAiChatStreamAndEmbeddings() {
        // The OpenAI client takes the model name from moduleVersion, which the response echoes as
        // gpt-x, and sends the key as a Bearer token.
        LLMConfig config = LLMConfig.builder().llmModuleConfig(LLMModuleConfig.builder().moduleVersion("gpt-x").build())
            .openAIConfig(OpenAIConfig.builder().openaiBaseUrl(stubs.openAi().url() + "/v1").openAiKey("sk-1").build())
            .build();
        OpenAIClient client = new OpenAIClient(config);
        OpenAIChatResp resp = client.createChat("Which ocean is the largest?");
        assertEquals("Answer: Which ocean is the largest?", resp.getChoices().get(0).getMessage().getContent());
        assertEquals("gpt-x", resp.getModel());
        assertEquals("Bearer sk-1", stubs.openAi().lastHeader("Authorization"));

        RecordingCallBack callBack = new RecordingCallBack();
        OpenAIChatResp streamed = client.createStreamChat(Collections.singletonList(
            OpenAIChatMessage.builder().role("user").content("Spell cat").build()), callBack);
        assertEquals("Answer: Spell cat", streamed.getChoices().get(0).getMessage().getContent());
        assertEquals(Arrays.asList("Answer: ", "Spell ", "cat"), callBack.tokens);
        assertEquals("Answer: Spell cat", callBack.end);

        // A second client built from EmbeddingConfig, with its own key and base URL, serves the
        // embedding calls.
        OpenAIClient embeddings = new OpenAIClient(EmbeddingConfig.builder().openAIConfig(OpenAIConfig.builder()
            .openaiBaseUrl(stubs.openAi().url()).openAiKey("sk-2").build()).build());
        List<List<Float>> vectors = embeddings.createEmbeddings(Arrays.asList("sun", "moon"));
        assertEquals(2, vectors.size());
        assertNotEquals(vectors.get(0), vectors.get(1));

        // A config with no OpenAI settings fails with the empty base URL message.
        PanguDevSDKException e = assertThrows(PanguDevSDKException.class,
            () -> new OpenAIClient(LLMConfig.builder().build()).createChat("hi"));
        assertEquals("OpenAi baseUrl cannot be empty!", e.getMessage());
    }

    @Test
    void callsGoThroughTheConfiguredProxy() throws IOException {
        // A host under .invalid never resolves, so the answer can only come through the proxy,
        // which records the absolute target URI.
        LLMConfig config = pangu("http://pangu.invalid/v1");
        config.setHttpConfig(HTTPConfig.builder().proxyEnabled(true).proxyUrl(stubs.pangu().url()).build());
        PanguClient client = new PanguClient(config);
        assertEquals("Answer: via proxy", content(client.createChat("via proxy")));
        // Through a proxy the request line carries the full target URI, for plain and streamed
        // calls alike.
        assertEquals("http://pangu.invalid/v1/chat/completions", stubs.pangu().lastUri());
        assertEquals("Answer: streamed via proxy", content(client.createStreamChat("streamed via proxy",
            new RecordingCallBack())));
        assertEquals("http://pangu.invalid/v1/chat/completions", stubs.pangu().lastUri());

        // Proxy user u and password p are accepted without changing the answer.
        config.setHttpConfig(HTTPConfig.builder().proxyEnabled(true).proxyUrl(stubs.pangu().url()).proxyUser("u")
            .proxyPassword("p").build());
        assertEquals("Answer: with proxy user", content(new PanguClient(config).createChat("with proxy user")));

        // The Gallery config sets no proxy, so the proxy comes from the bundle's sdk.proxy
        // settings; setBundle(null) in finally undoes this global setting for later tests.
        ConfigLoadUtil.setBundle(new PropertyResourceBundle(new StringReader(
            "sdk.proxy.enabled=true\nsdk.proxy.url=" + stubs.gallery().url())));
        try {
            GalleryClient gallery = new GalleryClient(LLMConfigGallery.builder().llmModuleConfig(LLMModuleConfig
                .builder().url("http://gallery.invalid/infer").build()).iamConfig(noIam()).build());
            assertEquals("Answer: proxy from settings", gallery.createChat("proxy from settings").getChoices().get(0)
                .getText());
            assertEquals("http://gallery.invalid/infer", stubs.gallery().lastUri());
        } finally {
            ConfigLoadUtil.setBundle(null);
        }

        // Enabling the proxy without a URL fails once the call is made, with the message asserted.
        config.setHttpConfig(HTTPConfig.builder().proxyEnabled(true).build());
        PanguDevSDKException e = assertThrows(PanguDevSDKException.class, () -> new PanguClient(config)
            .createChat("no proxy url"));
        assertEquals("Fail to initialize HttpProxyClient due to lack of proxy url", e.getMessage());
    }

    @Test
    void readmeExampleAnswersFromDocuments() {
        PanguClient pangu = new PanguClient(pangu(stubs.pangu().url()));
        // LLM is written as a lambda over one prompt, wrapping the Pangu client's first answer.
        LLM llm = prompt -> LLMResp.builder().answer(content(pangu.createChat(prompt))).build();
        List<Document> docs = Arrays.asList(Document.builder().pageContent("Jupiter is the largest planet.").build(),
            Document.builder().pageContent("Mercury is the smallest planet.").build());
        // The expected answer shows the skill's prompt ends with a Question: line, and the request
        // body carries the document text.
        assertEquals("Answer: Question: Which planet is the largest?",
            new DocAskStuffSkill(llm).executeWithDocs(docs, "Which planet is the largest?"));
        assertTrue(stubs.pangu().lastBody().contains("Jupiter is the largest planet."));
    }
}
