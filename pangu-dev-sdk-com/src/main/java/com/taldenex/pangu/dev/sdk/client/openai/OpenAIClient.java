/*
 * Sends chat and embedding requests to an OpenAI-style HTTP endpoint set in LLMConfig or
 * EmbeddingConfig, and maps the JSON replies to response objects. The prompt and message overloads
 * build an OpenAIChatReq from the configured model parameters, then pass it to the request-based
 * method. Blocking chat posts to /chat/completions and parses the whole body. Streaming chat sets
 * the stream flag and runs an async POST; an anonymous char consumer splits server-sent events,
 * hands each token to the StreamCallBack and adds chunks to a list that createStreamChat later
 * merges into one response.
 */
package com.taldenex.pangu.dev.sdk.client.openai;

import com.alibaba.fastjson.JSON;
import com.taldenex.pangu.dev.sdk.api.callback.StreamCallBack;
import com.taldenex.pangu.dev.sdk.api.callback.StreamResult;
import com.taldenex.pangu.dev.sdk.api.embedings.config.EmbeddingConfig;
import com.taldenex.pangu.dev.sdk.api.llms.config.LLMConfig;
import com.taldenex.pangu.dev.sdk.api.llms.response.LLMResp;
import com.taldenex.pangu.dev.sdk.client.StreamHelper;
import com.taldenex.pangu.dev.sdk.client.openai.chat.OpenAIChatChoice;
import com.taldenex.pangu.dev.sdk.client.openai.chat.OpenAIChatChunk;
import com.taldenex.pangu.dev.sdk.client.openai.chat.OpenAIChatMessage;
import com.taldenex.pangu.dev.sdk.client.openai.chat.OpenAIChatReq;
import com.taldenex.pangu.dev.sdk.client.openai.chat.OpenAIChatResp;
import com.taldenex.pangu.dev.sdk.client.openai.chat.OpenAISSE;
import com.taldenex.pangu.dev.sdk.client.openai.embedding.OpenAIEmbeddingReq;
import com.taldenex.pangu.dev.sdk.client.openai.embedding.OpenAIEmbeddingResp;
import com.taldenex.pangu.dev.sdk.exception.PanguDevSDKException;
import com.taldenex.pangu.dev.sdk.utils.HttpUtil;
import com.taldenex.pangu.dev.sdk.utils.SecurityUtil;

import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.nio.IOControl;
import org.apache.http.nio.client.methods.AsyncCharConsumer;
import org.apache.http.nio.client.methods.HttpAsyncMethods;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenAIClient {
    private static final Logger log = LoggerFactory.getLogger(OpenAIClient.class);

    // 用于从StreamEvent获取data
    private static final int BEGIN_INDEX = 5;

    // 异步http请求最大等待时间
    private static final int MAX_SECONDS_ASYNC_WAIT = 300;

    /**
     * Only one of these two comes from the caller; each constructor fills the other with a
     * builder-default instance, so neither field is null, but calling the other family of methods
     * reads settings from that default.
     */
    private final LLMConfig llmConfig;
    private final EmbeddingConfig embeddingConfig;

    public OpenAIClient(LLMConfig llmConfig) {
        this.llmConfig = llmConfig;
        this.embeddingConfig = EmbeddingConfig.builder().build();
    }

    public OpenAIClient(EmbeddingConfig embeddingConfig) {
        this.llmConfig = LLMConfig.builder().build();
        this.embeddingConfig = embeddingConfig;
    }

    /**
     * 根据文字接口进行同步对话
     *
     * @param prompt 输入文本
     * @return 应答结果
     */
    public OpenAIChatResp createChat(String prompt) {
        OpenAIChatReq request = getOpenAIChatReq(prompt);
        return createChat(request);
    }

    /**
     * 根据消息接口进行同步对话
     *
     * @param messages 输入消息体
     * @return 应答结果
     */
    public OpenAIChatResp createChat(List<OpenAIChatMessage> messages) {
        OpenAIChatReq request = getOpenAIChatReq(messages);
        return createChat(request);
    }

    /**
     * 根据对话体接口进行同步对话
     *
     * @param request 输入对话体
     * @return 应答结果
     */
    public OpenAIChatResp createChat(OpenAIChatReq request) {
        CloseableHttpClient httpClient = HttpUtil.getHttpClient(llmConfig.getOpenAIConfig().getProxyEnabled());
        // The second argument pretty-prints the JSON; that formatted text is both logged and sent
        // as the body.
        String requestBody = JSON.toJSONString(request, true);
        log.debug("openAI request:\n{}", requestBody);

        // getUrl rejects a null or empty base URL with PanguDevSDKException; the path is appended
        // as is, so a base URL ending in a slash yields a double slash before chat/completions.
        HttpPost httpPost = new HttpPost(getUrl(llmConfig.getOpenAIConfig().getOpenaiBaseUrl()) + "/chat/completions");
        httpPost.setHeaders(getHeaders(llmConfig.getOpenAIConfig().getOpenAiKey()));
        httpPost.setEntity(new StringEntity(requestBody, ContentType.APPLICATION_JSON));

        String responseStr = HttpUtil.getResponseStr(httpClient, httpPost);
        log.debug("openAI response:\n{}", responseStr);
        return JSON.parseObject(responseStr, OpenAIChatResp.class);
    }

    /**
     * 根据文字接口进行同步流式对话
     *
     * @param prompt         输入文本
     * @param streamCallBack 流式输出回调接口
     * @return 应答结果
     */
    public OpenAIChatResp createStreamChat(String prompt, StreamCallBack streamCallBack) {
        OpenAIChatReq request = getOpenAIChatReq(prompt);
        return createStreamChat(request, streamCallBack);
    }

    /**
     * 根据消息接口进行同步流式对话
     *
     * @param messages       消息体
     * @param streamCallBack 流式输出回调接口
     * @return 应答结果
     */
    public OpenAIChatResp createStreamChat(List<OpenAIChatMessage> messages, StreamCallBack streamCallBack) {
        OpenAIChatReq request = getOpenAIChatReq(messages);
        return createStreamChat(request, streamCallBack);
    }

    /**
     * 根据对话体接口进行同步流式对话
     *
     * @param request        对话体request
     * @param streamCallBack 流式输出回调接口
     * @return 应答结果
     */
    public OpenAIChatResp createStreamChat(OpenAIChatReq request, StreamCallBack streamCallBack) {
        // 添加流式标识
        request.setStream(true);

        // By this point the caller's request object has been changed to stream=true, so reusing it
        // for createChat would also ask for a stream.
        CloseableHttpAsyncClient httpclient = HttpUtil.getHttpAsyncClient(llmConfig.getOpenAIConfig().getProxyEnabled());
        try {
            // The async client must be started before execute can run the request.
            httpclient.start();
            // Unlike the blocking path, this POST also sends Accept: text/event-stream.
            HttpPost httpPost = getHttpPost(request);

            // 产生异步请求callBackId
            String callBackId = SecurityUtil.getUUID();

            // 响应列表
            List<OpenAIChatChunk> openAIChatChunks = new ArrayList<>();

            // 异步请求
            Future<HttpResponse> future = httpclient.execute(
                HttpAsyncMethods.create(httpPost),
                getAsyncConsumer(streamCallBack, callBackId, openAIChatChunks),
                StreamHelper.getCallBack(streamCallBack, callBackId, httpPost));

            // Waits up to HttpConfig's asyncHttpWaitSeconds, or 300 seconds when that is null; the
            // consumer fills openAIChatChunks while the response arrives, and the list is only
            // read here after the future completes.
            future.get(Optional.ofNullable(llmConfig.getHttpConfig().getAsyncHttpWaitSeconds())
                .orElse(MAX_SECONDS_ASYNC_WAIT), TimeUnit.SECONDS);

            // Throws PanguDevSDKException when no chunk with content was stored, for example when
            // every event failed to parse.
            return getAllRespFromChunk(openAIChatChunks);
        } catch (InterruptedException | ExecutionException e) {
            // ExecutionException carries failures raised during the async exchange; both it and an
            // interrupt are rethrown as the SDK's unchecked exception.
            throw new PanguDevSDKException(e);
        } catch (TimeoutException e) {
            log.error("HTTP asynchronous request timed out!");
            throw new PanguDevSDKException("HTTP asynchronous request timed out", e);
        }
    }

    /**
     * 文档文本向量化
     *
     * @param texts 需要向量化的文本列表
     * @return 向量化后的结果
     */
    public List<List<Float>> createEmbeddings(List<String> texts) {
        // Only the input list is set; any model or other request field keeps whatever
        // OpenAIEmbeddingReq's builder leaves there.
        OpenAIEmbeddingReq req = OpenAIEmbeddingReq.builder().input(texts).build();
        OpenAIEmbeddingResp resp = createEmbeddings(req);

        List<List<Float>> embeddings = new ArrayList<>();
        // Vectors come back in the order of resp.getData(); a response whose data list is null
        // throws NullPointerException here.
        resp.getData().forEach(s -> embeddings.add(s.getEmbedding()));
        return embeddings;
    }

    /**
     * 文档文本向量化
     *
     * @param request 输入的文本信息
     * @return 向量化后的结果
     */
    public OpenAIEmbeddingResp createEmbeddings(OpenAIEmbeddingReq request) {
        CloseableHttpClient httpClient = HttpUtil.getHttpClient(embeddingConfig.getOpenAIConfig().getProxyEnabled());
        String requestBody = JSON.toJSONString(request);
        log.info("request body : {}", requestBody);

        HttpPost httpPost = new HttpPost(
            getUrl(embeddingConfig.getOpenAIConfig().getOpenaiBaseUrl()) + "/embeddings");
        httpPost.setHeaders(getHeaders(embeddingConfig.getOpenAIConfig().getOpenAiKey()));
        httpPost.setEntity(new StringEntity(requestBody, ContentType.APPLICATION_JSON));

        String responseStr = HttpUtil.getResponseStr(httpClient, httpPost);
        return JSON.parseObject(responseStr, OpenAIEmbeddingResp.class);
    }

    /**
     * Used by the blocking calls; getHttpPost adds these same two headers one by one plus Accept
     * for streaming.
     */
    private Header[] getHeaders(String key) {
        return new Header[]{
            new BasicHeader("Content-Type", "application/json"),
            new BasicHeader("Authorization", "Bearer " + key)};
    }

    private HttpPost getHttpPost(OpenAIChatReq request) {
        HttpPost httpPost = new HttpPost(
            getUrl(llmConfig.getOpenAIConfig().getOpenaiBaseUrl()) + "/chat/completions");
        httpPost.addHeader("Content-Type", "application/json");
        httpPost.addHeader("Authorization", "Bearer " + llmConfig.getOpenAIConfig().getOpenAiKey());
        httpPost.addHeader("Accept", "text/event-stream");

        String requestBody = JSON.toJSONString(request);
        log.info("requestBody: {}", requestBody);
        StringEntity content = new StringEntity(requestBody, ContentType.APPLICATION_JSON);
        content.setContentEncoding("UTF-8");
        httpPost.setEntity(content);
        return httpPost;
    }

    /**
     * Validates only: null and empty are rejected, a whitespace-only URL passes because isEmpty is
     * used rather than isBlank, and the value is returned unchanged.
     */
    private String getUrl(String baseUrl) {
        if (StringUtils.isEmpty(baseUrl)) {
            log.error("OpenAi baseUrl cannot be empty!");
            throw new PanguDevSDKException("OpenAi baseUrl cannot be empty!");
        }
        return baseUrl;
    }

    private AsyncCharConsumer<HttpResponse> getAsyncConsumer(StreamCallBack streamCallBack, String callBackId,
        List<OpenAIChatChunk> openAIChatChunks) {
        // Each call makes a fresh consumer, so response and truncatedStr belong to one request,
        // while openAIChatChunks is the list createStreamChat reads afterwards.
        return new AsyncCharConsumer<HttpResponse>() {
            HttpResponse response;

            // 上一次因长度未能成功反序列化的字符串，需要拼接到下一次字符串的开头
            private String truncatedStr = "";

            @Override
            protected CharsetDecoder createDecoder(final ContentType contentType) {
                // Uses the charset from the response Content-Type and falls back to UTF-8 when the
                // header or its charset is absent.
                final Charset charset = contentType != null ? contentType.getCharset() : null;
                return (charset != null ? charset : Consts.UTF_8).newDecoder();
            }

            @Override
            protected void onResponseReceived(final HttpResponse response) {
                this.response = response;
                // Fires once the status line and headers arrive, before any body text; the status
                // code is not checked here.
                streamCallBack.onStart(callBackId);
            }

            @Override
            protected void onCharReceived(final CharBuffer buf, final IOControl ioctrl) {
                // The fragment kept from the previous buffer goes first, then is cleared so it is
                // prepended only once.
                String bufStr = truncatedStr + buf.toString();
                truncatedStr = "";

                // Events are separated by blank lines. Example: a buffer holding one complete
                // event, a blank line, then the start of a second event whose JSON is cut off
                // splits into two pieces; the first parses, the second throws and, because the
                // buffer does not end in a blank line, is kept for the next call.
                String[] datas = bufStr.trim().split("\n\n");

                for (String data : datas) {
                    // 如果反序列出错且可能被截断，将这个字符串交由下一次处理
                    OpenAIChatChunk openAIChatChunk;
                    OpenAIChatMessage chatMessage;
                    try {
                        // Drops the event's leading field prefix (BEGIN_INDEX characters). A piece
                        // shorter than that throws and is handled like any other failure.
                        OpenAISSE openAISSE = new OpenAISSE(data.substring(BEGIN_INDEX).trim());
                        if (openAISSE.isDone()) {
                            // return rather than continue, so any pieces after the done marker in
                            // this same buffer are ignored.
                            return;
                        }

                        openAIChatChunk = JSON.parseObject(openAISSE.getData(), OpenAIChatChunk.class);
                        // Only the first choice is read; an empty choices list or a null chunk
                        // throws and is handled in the catch like a parse failure.
                        chatMessage = openAIChatChunk.getChoices().get(0).getMessage();
                    } catch (Exception e) {
                        // Only the last piece of a buffer that does not end with a blank line can
                        // be cut off; other pieces that fail to parse are dropped.
                        if (data.equals(datas[datas.length - 1]) && !bufStr.endsWith("\n\n")) {
                            // The raw piece, prefix included, is kept, so after being joined with
                            // the next buffer it is parsed from the start again.
                            truncatedStr = data;
                        }
                        continue;
                    }

                    // Chunks whose message or content is null give no token and are not stored,
                    // which keeps null text out of the merged answer.
                    if (chatMessage != null && chatMessage.getContent() != null) {
                        streamCallBack.onNewToken(
                            callBackId, LLMResp.builder().answer(chatMessage.getContent()).build());
                        openAIChatChunks.add(openAIChatChunk);
                    }
                }
            }

            @Override
            protected HttpResponse buildResult(final HttpContext context) {
                // Runs after the body ends; if no chunk was stored, getAllRespFromChunk throws
                // before onEnd is called, and that failure surfaces through the future.
                streamCallBack.onEnd(
                    callBackId,
                    new StreamResult(),
                    LLMResp.builder()
                        .answer(getAllRespFromChunk(openAIChatChunks).getChoices().get(0).getMessage().getContent())
                        .build());
                return response;
            }
        };
    }

    /**
     * Called twice per stream, from buildResult and from createStreamChat, and both produce the
     * same merge. Content of each chunk's first choice is joined in arrival order, e.g. chunks
     * "Hel" and "lo" give one choice with "Hello"; id, model, object and created come from the
     * first chunk, and no other chunk fields are copied.
     */
    private OpenAIChatResp getAllRespFromChunk(List<OpenAIChatChunk> openAIChatChunks) {
        if (openAIChatChunks == null || openAIChatChunks.isEmpty()) {
            throw new PanguDevSDKException("No valid stream response is obtained!");
        }

        StringBuilder stringBuilder = new StringBuilder();
        for (OpenAIChatChunk openAIChatChunk : openAIChatChunks) {
            stringBuilder.append(openAIChatChunk.getChoices().get(0).getMessage().getContent());
        }

        return OpenAIChatResp.builder()
            .id(openAIChatChunks.get(0).getId())
            .model(openAIChatChunks.get(0).getModel())
            .object(openAIChatChunks.get(0).getObject())
            .created(openAIChatChunks.get(0).getCreated())
            .choices(Collections.singletonList(OpenAIChatChoice.builder()
                .message(OpenAIChatMessage.builder().content(stringBuilder.toString()).build())
                .build()))
            .build();
    }

    private OpenAIChatReq getOpenAIChatReq(String prompt) {
        // The single message carries only its content; no role is set here.
        List<OpenAIChatMessage> messages = Collections.singletonList(
            OpenAIChatMessage.builder().content(prompt).build());
        return getOpenAIChatReq(messages);
    }

    private OpenAIChatReq getOpenAIChatReq(List<OpenAIChatMessage> messages) {
        // Sampling settings are copied from LLMParamConfig, with its N value sent as answerNum.
        OpenAIChatReq openAIChatReq = OpenAIChatReq.builder()
            .messages(messages)
            .maxTokens(llmConfig.getLlmParamConfig().getMaxTokens())
            .temperature(llmConfig.getLlmParamConfig().getTemperature())
            .topP(llmConfig.getLlmParamConfig().getTopP())
            .answerNum(llmConfig.getLlmParamConfig().getN())
            .presencePenalty(llmConfig.getLlmParamConfig().getPresencePenalty())
            .frequencyPenalty(llmConfig.getLlmParamConfig().getFrequencyPenalty())
            .build();

        String moduleVersion = llmConfig.getLlmModuleConfig().getModuleVersion();
        // The model is set only when a module version is configured; otherwise the request keeps
        // whatever the builder left in that field.
        if (StringUtils.isNotEmpty(moduleVersion)) {
            openAIChatReq.setModel(moduleVersion);
        }

        return openAIChatReq;
    }
}
