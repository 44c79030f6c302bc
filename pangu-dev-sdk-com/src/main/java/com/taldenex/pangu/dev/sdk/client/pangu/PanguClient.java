/*
 * Sends chat and embedding requests to a model service over HTTP and adds an IAM token header
 * unless IAM is disabled in the config. Blocking chat and embeddings post JSON to a configured URL
 * plus "/chat/completions" or "/embeddings" and parse the whole reply. Streaming chat uses an
 * async client: StreamHelper's consumer fills two lists with chunks and raw events while
 * forwarding them to the callback. After the future completes, the chunks are merged into one
 * response and the completion-token count is read from the events. Both configs are fixed at
 * construction, and the constructor writes into the LLM config's IAM settings.
 */
package com.taldenex.pangu.dev.sdk.client.pangu;

import com.alibaba.fastjson.JSON;
import com.taldenex.pangu.dev.sdk.api.callback.StreamCallBack;
import com.taldenex.pangu.dev.sdk.api.config.IAMConfig;
import com.taldenex.pangu.dev.sdk.api.embedings.config.EmbeddingConfig;
import com.taldenex.pangu.dev.sdk.api.llms.config.LLMConfig;
import com.taldenex.pangu.dev.sdk.client.StreamHelper;
import com.taldenex.pangu.dev.sdk.client.iam.IAMClient;
import com.taldenex.pangu.dev.sdk.client.pangu.chat.PanguChatChunk;
import com.taldenex.pangu.dev.sdk.client.pangu.chat.PanguChatMessage;
import com.taldenex.pangu.dev.sdk.client.pangu.chat.PanguChatReq;
import com.taldenex.pangu.dev.sdk.client.pangu.chat.PanguChatResp;
import com.taldenex.pangu.dev.sdk.client.pangu.embedding.PanguEmbeddingReq;
import com.taldenex.pangu.dev.sdk.client.pangu.embedding.PanguEmbeddingResp;
import com.taldenex.pangu.dev.sdk.exception.PanguDevSDKException;
import com.taldenex.pangu.dev.sdk.utils.HttpUtil;
import com.taldenex.pangu.dev.sdk.utils.SecurityUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.nio.client.methods.HttpAsyncMethods;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PanguClient {
    private static final Logger log = LoggerFactory.getLogger(PanguClient.class);

    /**
     * Wait limit in seconds for a streaming call, used only when the HTTP config's
     * asyncHttpWaitSeconds is null.
     */
    private static final int MAX_SECONDS_ASYNC_WAIT = 300;

    private final LLMConfig llmConfig;

    private final EmbeddingConfig embeddingConfig;

    public PanguClient() {
        this(LLMConfig.builder().build(), EmbeddingConfig.builder().build());
    }


    public PanguClient(LLMConfig llmConfig) {
        this(llmConfig, EmbeddingConfig.builder().build());
    }

    public PanguClient(EmbeddingConfig embeddingConfig) {
        this(LLMConfig.builder().build(), embeddingConfig);
    }

    /**
     * Mutates the passed LLM config by copying its proxy flag into its IAM HTTP config, so token
     * requests use the same proxy setting as chat calls. A null llmConfig fails here with
     * NullPointerException. The embedding config's IAM settings are not synced this way.
     */
    public PanguClient(LLMConfig llmConfig, EmbeddingConfig embeddingConfig) {
        this.llmConfig = llmConfig;
        this.embeddingConfig = embeddingConfig;
        // 因需要进行IAM认证，故需将llm的代理同步给iam
        this.llmConfig.getIamConfig().getHttpConfig().setProxyEnabled(this.llmConfig.getHttpConfig().getProxyEnabled());
    }

    public PanguChatResp createChat(String prompt) {
        return createChat(getPanguChatReq(prompt));
    }

    public PanguChatResp createChat(List<PanguChatMessage> messages) {
        return createChat(getPanguChatReq(messages));
    }

    /**
     * Builds a new client per call, sends the request pretty-printed, and parses the raw body into
     * PanguChatResp. Request and response bodies are both logged in full.
     */
    public PanguChatResp createChat(PanguChatReq request) {

        // 构建HTTP客户端
        CloseableHttpClient httpClient = HttpUtil.getHttpClient(llmConfig.getHttpConfig());

        // 请求大模型
        String requestBody = JSON.toJSONString(request, true);
        log.info("pangu request:\n{}", requestBody);
        // setHeaders on the next line replaces any headers, so content type, agent and the
        // optional token all come from getHeaders.
        HttpPost httpPost = new HttpPost(llmConfig.getLlmModuleConfig().getUrl() + "/chat/completions");
        httpPost.setHeaders(getHeaders(llmConfig.getIamConfig()));
        httpPost.setEntity(new StringEntity(requestBody, ContentType.APPLICATION_JSON));
        String responseStr = HttpUtil.getResponseStr(httpClient, httpPost);
        log.info("pangu response:\n{}", responseStr);
        return JSON.parseObject(responseStr, PanguChatResp.class);
    }

    public PanguChatResp createStreamChat(String prompt, StreamCallBack streamCallBack) {
        return createStreamChat(getPanguChatReq(prompt), streamCallBack);
    }

    public PanguChatResp createStreamChat(List<PanguChatMessage> messages, StreamCallBack streamCallBack) {
        return createStreamChat(getPanguChatReq(messages), streamCallBack);
    }

    /**
     * Sets stream to true on the caller's own request object before sending. The two lists are
     * filled by the async consumer and read only after future.get returns. Interruption or failure
     * is wrapped in PanguDevSDKException, as is a timeout.
     */
    public PanguChatResp createStreamChat(PanguChatReq request, StreamCallBack streamCallBack) {
        request.setStream(true);
        // 构建HTTP异步客户端
        CloseableHttpAsyncClient httpclient = HttpUtil.getHttpAsyncClient(llmConfig.getHttpConfig());

        // 请求大模型
        try {
            // The async client must be started before execute accepts requests.
            httpclient.start();
            String jsonRequest = JSON.toJSONString(request);
            HttpPost httpPost = getHttpPost(jsonRequest);
            log.info("pangu request:\n{}", jsonRequest);
            // A fresh id per call lets the callback tell this stream's events apart from others.
            String callBackId = SecurityUtil.getUUID();
            List<PanguChatChunk> panguChatChunks = new ArrayList<>();
            List<String> eventChunks = new ArrayList<>();
            Future<HttpResponse> future = httpclient.execute(HttpAsyncMethods.create(httpPost),
                StreamHelper.getAsyncConsumer(streamCallBack, callBackId, panguChatChunks, eventChunks),
                StreamHelper.getCallBack(streamCallBack, callBackId, httpPost));

            // 异步阻塞等待返回，未配置时超过300秒抛异常超时
            future.get(Optional.ofNullable(llmConfig.getHttpConfig().getAsyncHttpWaitSeconds()).orElse(MAX_SECONDS_ASYNC_WAIT),
                TimeUnit.SECONDS);
            PanguChatResp panguChatResp = StreamHelper.getAllRespFromChunk(panguChatChunks);
            // Only completionTokens is filled here; promptTokens and totalTokens stay at their
            // default of 0.
            PanguUsage panguUsage = new PanguUsage();
            panguUsage.setCompletionTokens(getCompletionTokens(eventChunks));
            panguChatResp.setUsage(panguUsage);
            log.info("pangu response:\n{}", JSON.toJSONString(panguChatResp));
            return panguChatResp;
        } catch (InterruptedException | ExecutionException e) {
            throw new PanguDevSDKException(e);
        } catch (TimeoutException e) {
            log.error("HTTP asynchronous request timed out!");
            throw new PanguDevSDKException("HTTP asynchronous request timed out", e);
        }
    }

    /**
     * Flattens the response into one vector per data entry, in the order the service returns them.
     * An empty data list gives an empty result.
     */
    public List<List<Float>> createEmbeddings(List<String> texts) {
        PanguEmbeddingReq req = PanguEmbeddingReq.builder()
            .input(texts)
            .build();
        PanguEmbeddingResp resp = createEmbeddings(req);
        List<List<Float>> embeddings = new ArrayList<>();
        resp.getData().forEach(s -> embeddings.add(s.getEmbedding()));
        return embeddings;
    }

    public PanguEmbeddingResp createEmbeddings(PanguEmbeddingReq request) {
        // 构建HTTP客户端
        CloseableHttpClient httpClient =
            HttpUtil.getHttpClient(embeddingConfig.getHttpConfig().getProxyEnabled());
        String requestBody = JSON.toJSONString(request);
        log.info("request body : {}", requestBody);
        HttpPost httpPost = new HttpPost(embeddingConfig.getUrl() + "/embeddings");
        httpPost.setHeaders(getHeaders(embeddingConfig.getIamConfig()));
        httpPost.setEntity(new StringEntity(requestBody, ContentType.APPLICATION_JSON));
        String responseStr = HttpUtil.getResponseStr(httpClient, httpPost);
        return JSON.parseObject(responseStr, PanguEmbeddingResp.class);
    }

    /**
     * With IAM disabled, only content type and agent headers are sent. Otherwise IAMClient
     * supplies a possibly cached token, and a null or empty token throws before any request is
     * made.
     */
    private Header[] getHeaders(IAMConfig iamConfig) {
        if (iamConfig.isDisabled()) {
            return new Header[]{
                new BasicHeader("Content-Type", "application/json"),
                new BasicHeader("X-Agent", "pangu-kits-app-dev")
            };
        }

        IAMClient iamClient = new IAMClient(iamConfig);
        String xAuthToken = iamClient.getTokenWithCache();
        if (StringUtils.isEmpty(xAuthToken)) {
            throw new PanguDevSDKException("Failed to get xAuthToken!");
        }
        return new Header[]{
            new BasicHeader("Content-Type", "application/json"),
            new BasicHeader("x-auth-token", xAuthToken),
            new BasicHeader("X-Agent", "pangu-kits-app-dev")
        };
    }

    /**
     * Streaming variant of the chat request: it asks for text/event-stream and marks the body as
     * UTF-8. It adds headers one by one and repeats the token logic of getHeaders.
     */
    private HttpPost getHttpPost(String request) {
        HttpPost httpPost = new HttpPost(llmConfig.getLlmModuleConfig().getUrl() + "/chat/completions");
        httpPost.addHeader("Content-Type", "application/json");
        httpPost.addHeader("Accept", "text/event-stream");
        httpPost.addHeader("X-Agent", "pangu-kits-app-dev");
        if (!llmConfig.getIamConfig().isDisabled()) {
            String xAuthToken = new IAMClient(llmConfig.getIamConfig()).getTokenWithCache();
            if (StringUtils.isEmpty(xAuthToken)) {
                throw new PanguDevSDKException("Failed to get xAuthToken!");
            }
            httpPost.addHeader("x-auth-token", xAuthToken);
        }
        StringEntity content = new StringEntity(request, ContentType.APPLICATION_JSON);
        content.setContentEncoding("UTF-8");
        httpPost.setEntity(content);
        return httpPost;
    }

    /**
     * Wraps the prompt as one message with only content set; the remaining message fields come
     * from the builder's defaults.
     */
    private PanguChatReq getPanguChatReq(String prompt) {
        return getPanguChatReq(Collections.singletonList(PanguChatMessage.builder().content(prompt).build()));
    }

    /**
     * Copies every sampling parameter from the LLM parameter config; the config's n becomes
     * answerNum.
     */
    private PanguChatReq getPanguChatReq(List<PanguChatMessage> messages) {
        return PanguChatReq.builder()
            .messages(messages)
            .maxTokens(llmConfig.getLlmParamConfig().getMaxTokens())
            .temperature(llmConfig.getLlmParamConfig().getTemperature())
            .topP(llmConfig.getLlmParamConfig().getTopP())
            .answerNum(llmConfig.getLlmParamConfig().getN())
            .presencePenalty(llmConfig.getLlmParamConfig().getPresencePenalty())
            .withPrompt(llmConfig.getLlmParamConfig().getWithPrompt())
            .build();
    }

    /**
     * Takes the first raw event whose text contains "token_number", parses it as a JSON object and
     * reads that key. For example, the event {"token_number":42} yields 42. It returns 0 when no
     * event matches, or when parsing fails, the key is missing, or the value is not an Integer.
     * Those failures are caught as exceptions and logged.
     */
    private int getCompletionTokens(List<String> eventChunks) {
        String tokenKey = "token_number";
        Optional<String> tokenEvent = eventChunks.stream().filter(event -> event.contains(tokenKey)).findFirst();
        if (!tokenEvent.isPresent()) {
            return 0;
        }
        try {
            log.info(tokenEvent.get());
            return (Integer) JSON.parseObject(tokenEvent.get()).get(tokenKey);
        } catch (Exception e) {
            log.error("get completion tokens error.", e);
            return 0;
        }
    }
}
