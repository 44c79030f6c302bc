/*
 * Sends a prompt, optional history and the configured sampling settings to a configured model URL,
 * either as one blocking JSON POST or as an asynchronous server-sent-event stream. Both paths add
 * an auth token header unless IAM is disabled in the config. In the streaming path, a char
 * consumer splits each received buffer into blank-line-separated events, strips the "data:" prefix
 * and parses each event as a chunk. It passes each chunk's text to the caller's callback and adds
 * the chunk to a list it shares with the calling thread. That thread waits on the request future,
 * then merges the list into a single response.
 */
package com.taldenex.pangu.dev.sdk.client.gallery;

import com.alibaba.fastjson.JSON;
import com.taldenex.pangu.dev.sdk.api.callback.StreamCallBack;
import com.taldenex.pangu.dev.sdk.api.callback.StreamResult;
import com.taldenex.pangu.dev.sdk.api.config.IAMConfig;
import com.taldenex.pangu.dev.sdk.api.llms.config.LLMConfig;
import com.taldenex.pangu.dev.sdk.api.llms.config.LLMConfigGallery;
import com.taldenex.pangu.dev.sdk.api.llms.response.LLMResp;
import com.taldenex.pangu.dev.sdk.client.StreamHelper;
import com.taldenex.pangu.dev.sdk.client.gallery.chat.GalleryChatChoice;
import com.taldenex.pangu.dev.sdk.client.gallery.chat.GalleryChatChunk;
import com.taldenex.pangu.dev.sdk.client.gallery.chat.GalleryChatReq;
import com.taldenex.pangu.dev.sdk.client.gallery.chat.GalleryChatResp;
import com.taldenex.pangu.dev.sdk.client.iam.IAMClient;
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

/**
 * Pangu model client: supports inference of pangu interfaces in gallery modes.
 *
 */
public class GalleryClient {
    private static final Logger log = LoggerFactory.getLogger(GalleryClient.class);

    private static final int BEGIN_INDEX = 5; // 'data:' with length 5 at the begin of content

    /**
     * Fallback used only when the HTTP config gives no async wait seconds.
     */
    private static final int MAX_SECONDS_ASYNC_WAIT = 300; // Maximum waiting time for asynchronous requests，延时等待大模型流式接口返回结果，最长等待时间为300s

    /**
     * Supplies the URL, sampling parameters, HTTP settings and IAM settings for every request; the
     * constructor also changes its IAM HTTP settings.
     */
    private final LLMConfig llmConfig;

    public GalleryClient() {
        // Uses the gallery config builder with no values set, so every setting comes from that
        // builder.
        this(LLMConfigGallery.builder().build());
    }

    public GalleryClient(LLMConfig llmConfig) {
        this.llmConfig = llmConfig;
        // Copies the main proxy flag into the IAM HTTP config, so token requests use the same
        // proxy setting as model calls; this changes the config object the caller passed in.
        this.llmConfig.getIamConfig().getHttpConfig().setProxyEnabled(this.llmConfig.getHttpConfig().getProxyEnabled());
    }

    public GalleryChatResp createChat(String prompt) {
        // A null history is passed on unchanged to the request builder.
        return createChat(prompt, null);
    }

    public GalleryChatResp createChat(String prompt, List<List<String>> history) {
        return createChat(getGalleryChatReq(prompt, history));
    }

    /**
     * Perform common inferences
     *
     * @param req: see {@link GalleryChatReq}
     * @return resp: see {@link GalleryChatResp}
     */
    public GalleryChatResp createChat(GalleryChatReq req) {
        CloseableHttpClient httpClient = HttpUtil.getHttpClient(llmConfig.getHttpConfig().getProxyEnabled());
        // The second argument asks fastjson for pretty-printed output, which is used only for the
        // debug log and the body.
        String requestBody = JSON.toJSONString(req, true);
        log.debug("gallery api request:\n{}", requestBody);

        HttpPost httpPost = new HttpPost(llmConfig.getLlmModuleConfig().getUrl());
        // May call IAM for a token and throws before any HTTP call if the token is empty.
        httpPost.setHeaders(getHeaders(llmConfig.getIamConfig()));
        httpPost.setEntity(new StringEntity(requestBody, ContentType.APPLICATION_JSON));
        String responseStr = HttpUtil.getResponseStr(httpClient, httpPost);
        log.debug("gallery api response:\n{}", responseStr);
        // The whole body is parsed as one JSON object, unlike the streaming path, which parses it
        // event by event.
        return JSON.parseObject(responseStr, GalleryChatResp.class);
    }

    public GalleryChatResp createStreamChat(String prompt, StreamCallBack streamCallBack) {
        return createStreamChat(prompt, streamCallBack, null);
    }

    /**
     * Perform stream inferences
     *
     * @param prompt: prompt
     * @param streamCallBack: callback method for processing stream inference results
     * @return resp: see {@link GalleryChatResp}
     */
    public GalleryChatResp createStreamChat(String prompt, StreamCallBack streamCallBack, List<List<String>> history) {
        GalleryChatReq request = getGalleryChatReq(prompt, history);
        // Asks the server to answer as an event stream, which the consumer below expects.
        request.setStream(true);
        CloseableHttpAsyncClient httpclient = HttpUtil.getHttpAsyncClient(llmConfig.getHttpConfig().getProxyEnabled());
        try {
            // Start the client
            httpclient.start();
            // Built before execute, so a failed token lookup throws straight to the caller rather
            // than through the catch blocks.
            HttpPost httpPost = getHttpPost(request);
            // Random id passed with every onStart, onNewToken and onEnd call so the callback can
            // tell streams apart.
            final String callBackId = SecurityUtil.getUUID();

            // Filled by the consumer on the I/O thread and read here only after the future
            // completes.
            List<GalleryChatChunk> galleryChatChunks = new ArrayList<>();
            // Execute request, asynchronous method
            Future<HttpResponse> future = httpclient.execute(HttpAsyncMethods.create(httpPost),
                    getAsyncConsumer(streamCallBack, callBackId, galleryChatChunks), StreamHelper.getCallBack(streamCallBack, callBackId, httpPost));
            // Blocks the caller; with a configured value of 60 it waits 60 seconds, and with no
            // value it waits 300, then throws a timeout.
            future.get(Optional.ofNullable(llmConfig.getHttpConfig().getAsyncHttpWaitSeconds())
                    .orElse(MAX_SECONDS_ASYNC_WAIT), TimeUnit.SECONDS);
            // Throws if no chunk was collected, for example when every event failed to parse.
            return getAllRespFromChunk(galleryChatChunks);
        } catch (InterruptedException | ExecutionException e) {
            // Interruption and failures inside the request, including exceptions raised by the
            // consumer, reach the caller wrapped in the SDK exception.
            throw new PanguDevSDKException(e);
        } catch (TimeoutException e) {
            log.error("HTTP asynchronous request timed out!");
            throw new PanguDevSDKException("HTTP asynchronous request timed out", e);
        }
    }

    /**
     * Copies max tokens, temperature and top-p from the config; history may be null.
     */
    private GalleryChatReq getGalleryChatReq(String prompt, List<List<String>> history) {
        return GalleryChatReq.builder()
                .prompt(prompt)
                .maxTokens(llmConfig.getLlmParamConfig().getMaxTokens())
                .temperature(llmConfig.getLlmParamConfig().getTemperature())
                .topP(llmConfig.getLlmParamConfig().getTopP())
                .history(history)
                .build();
    }

    /**
     * Common inference requires that headers are additionally added for iam authentication.
     */
    private Header[] getHeaders(IAMConfig iamConfig) {
        // With IAM disabled there is no token lookup and no auth header.
        if (iamConfig.isDisabled()) {
            return new Header[]{new BasicHeader("Content-Type", "application/json"),
                    new BasicHeader("X-Agent", "pangu-kits-app-dev")};
        }
        IAMClient iamClient = new IAMClient(iamConfig);
        String authToken = iamClient.getTokenWithCache();
        // Covers both null and empty tokens, so no request goes out without auth when IAM is
        // enabled.
        if (StringUtils.isEmpty(authToken)) {
            throw new PanguDevSDKException("Failed to get xAuthToken!");
        }
        return new Header[]{new BasicHeader("Content-Type", "application/json"),
                new BasicHeader("x-auth-token", authToken),
                new BasicHeader("X-Agent", "pangu-kits-app-dev")};
    }

    /**
     * Differs from getHeaders by asking for text/event-stream, sending compact JSON, logging the
     * body at info level and setting UTF-8 as the entity's content encoding.
     */
    private HttpPost getHttpPost(GalleryChatReq request) {
        HttpPost httpPost = new HttpPost(llmConfig.getLlmModuleConfig().getUrl());
        httpPost.addHeader("Content-Type", "application/json");
        httpPost.addHeader("Accept", "text/event-stream");
        httpPost.addHeader("X-Agent", "pangu-kits-app-dev");
        if (!llmConfig.getIamConfig().isDisabled()) {
            IAMClient iamClient = new IAMClient(llmConfig.getIamConfig());
            String authToken = iamClient.getTokenWithCache();
            if (StringUtils.isEmpty(authToken)) {
                throw new PanguDevSDKException("Failed to get xAuthToken!");
            }
            httpPost.addHeader("x-auth-token", authToken);
        }
        String requestBody = JSON.toJSONString(request);
        log.info("requestBody: {}", requestBody);
        StringEntity content = new StringEntity(requestBody, ContentType.APPLICATION_JSON);
        content.setContentEncoding("UTF-8");
        httpPost.setEntity(content);
        return httpPost;
    }

    private AsyncCharConsumer<HttpResponse> getAsyncConsumer(StreamCallBack streamCallBack, String callBackId,
                                                             List<GalleryChatChunk> galleryChatChunks) {
        return new AsyncCharConsumer<HttpResponse>() {
            HttpResponse response;
            // Holds the unfinished last event of the previous buffer so it can be prefixed to the
            // next one; it starts empty.
            private String truncatedStr = "";
            @Override
            protected void onCharReceived(final CharBuffer buf, final IOControl ioctrl) {
                // Example: buffer "data:{a}\n\ndata:{b" yields pieces "data:{a}" and "data:{b".
                // The second fails to parse, is kept, and the next buffer "}\n\n" rebuilds it as
                // "data:{b}".
                String bufStr = truncatedStr + buf.toString();
                // Cleared at once so a leftover is used only one time; the catch block below sets
                // it again if the rebuilt piece is still incomplete.
                truncatedStr = "";
                // trim drops the trailing blank line, so the split gives no empty final piece; the
                // endsWith check below still looks at the untrimmed text.
                String[] datas = bufStr.trim().split("\n\n");
                for (String data : datas) {
                    GalleryChatChunk galleryChatChunk;
                    String chatText;
                    try {
                        // Strips the 5-char "data:" prefix. A piece shorter than that throws and
                        // is handled like any other unparsable piece.
                        String sseContext = data.substring(BEGIN_INDEX).trim();
                        // The JSON after the prefix must map onto the chunk class; anything else
                        // goes to the catch block.
                        galleryChatChunk = JSON.parseObject(sseContext, GalleryChatChunk.class);
                        // An empty choices list also throws here, so such a chunk is skipped.
                        chatText = galleryChatChunk.getChoices().get(0).getText();
                    } catch (Exception e) {
                        // 捕获异常：非字符串或非json等格式错误；只有缓冲区末尾、其后没有空行的片段可能被中断，
                        // 留待下一次处理，其他片段丢弃
                        if (data.equals(datas[datas.length - 1]) && !bufStr.endsWith("\n\n")) {
                            // The whole piece, prefix included, is kept, so the next call
                            // re-parses it from the start.
                            truncatedStr = data;
                        }
                        // Unparsable pieces before the end of the buffer are dropped without any
                        // callback.
                        continue;
                    }
                    // Chunks whose first choice has null text are neither forwarded nor collected,
                    // so the merge never appends a null.
                    if (chatText != null) {
                        streamCallBack.onNewToken(callBackId, LLMResp.builder().answer(chatText).build());
                        galleryChatChunks.add(galleryChatChunk);
                    }
                }
            }

            @Override
            protected CharsetDecoder createDecoder(final ContentType contentType) {
                // Decodes with the charset named in the response's content type, or UTF-8 when
                // none is given.
                Charset charset = contentType != null && contentType.getCharset() != null ? contentType.getCharset()
                        : Consts.UTF_8;
                return charset.newDecoder();
            }

            @Override
            protected void onResponseReceived(final HttpResponse response) {
                // Kept so buildResult can return it as the future's result.
                this.response = response;
                // Fires when the response headers arrive, before any onNewToken.
                streamCallBack.onStart(callBackId);
            }

            @Override
            protected HttpResponse buildResult(final HttpContext context) {
                // Runs after the stream ends; with no collected chunks, getAllRespFromChunk throws
                // here and onEnd is not reached.
                String answer = Optional.ofNullable(getAllRespFromChunk(galleryChatChunks).getChoices())
                        .flatMap(choice -> choice.stream().findFirst())
                        .map(GalleryChatChoice::getText)
                        .orElse("");
                // onEnd gets an empty StreamResult and the merged answer text.
                streamCallBack.onEnd(callBackId, new StreamResult(),
                        LLMResp.builder().answer(answer).build());
                return response;
            }
        };
    }

    /**
     * Example: chunks with texts "Hel" and "lo" merge into one choice "Hello", using the id and
     * created time of the first chunk; only the first choice of each chunk is read.
     */
    private GalleryChatResp getAllRespFromChunk(List<GalleryChatChunk> chatChunks) {
        // Both null and empty lists count as a failed stream.
        if (chatChunks == null || chatChunks.isEmpty()) {
            throw new PanguDevSDKException("No valid stream response is obtained!");
        }
        StringBuilder sb = new StringBuilder();
        for (GalleryChatChunk chatChunk : chatChunks) {
            sb.append(chatChunk.getChoices().get(0).getText());
        }
        return GalleryChatResp.builder()
                .id(chatChunks.get(0).getId())
                .created(chatChunks.get(0).getCreated())
                .choices(Collections.singletonList(GalleryChatChoice.builder()
                        .text(sb.toString())
                        .build()))
                .build();
    }

}
