/*
 * Turns a streamed HTTP response of server-sent events into callback calls and a list of parsed
 * chunks. getAsyncConsumer builds a consumer that decodes the body, splits each received buffer on
 * blank lines, and parses each piece as a moderation block, a plain event or a data chunk. Each
 * chunk with content goes to onNewToken and is appended to the caller's list. When the body ends,
 * buildResult joins that list through getAllRespFromChunk and hands the whole answer to onEnd.
 * getCallBack supplies the companion FutureCallback, which logs the connection outcome and reports
 * a failed connection through onError.
 */
package com.taldenex.pangu.dev.sdk.client;

import com.alibaba.fastjson.JSON;
import com.taldenex.pangu.dev.sdk.api.callback.StreamCallBack;
import com.taldenex.pangu.dev.sdk.api.callback.StreamResult;
import com.taldenex.pangu.dev.sdk.api.llms.response.LLMResp;
import com.taldenex.pangu.dev.sdk.client.pangu.chat.PanguChatBlock;
import com.taldenex.pangu.dev.sdk.client.pangu.chat.PanguChatChoice;
import com.taldenex.pangu.dev.sdk.client.pangu.chat.PanguChatChunk;
import com.taldenex.pangu.dev.sdk.client.pangu.chat.PanguChatMessage;
import com.taldenex.pangu.dev.sdk.client.pangu.chat.PanguChatResp;
import com.taldenex.pangu.dev.sdk.exception.PanguDevSDKException;

import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Consts;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.IOControl;
import org.apache.http.nio.client.methods.AsyncCharConsumer;
import org.apache.http.protocol.HttpContext;

@Slf4j
public class StreamHelper {
    /**
     * Number of characters cut from the front of a data piece before its JSON is parsed.
     */
    private static final int BEGIN_INDEX = 5;
    /**
     * Equals the length of EVENT_PREFIX, so the stored event text starts right after the prefix.
     */
    private static final int EVENT_BEGIN_INDEX = 6;
    private static final String EVENT_PREFIX = "event:";
    private static final String BLOCK_PREFIX = "event:moderation";
    /**
     * Characters cut from the front of a moderation piece before its JSON is parsed.
     */
    private static final int BLOCK_BEGIN_INDEX = 22;

    /**
     * 获取回调
     *
     * @param streamCallBack 用户自定义
     * @param callBackId     回调id
     * @param httpPost       请求
     * @return FutureCallback
     */
    public static FutureCallback<HttpResponse> getCallBack(StreamCallBack streamCallBack, String callBackId,
                                                           HttpPost httpPost) {
        // completed only logs, because tokens and the end of the stream are delivered by the
        // consumer, not by this callback.
        return new FutureCallback<HttpResponse>() {
            @Override
            public void completed(final HttpResponse response) {
                log.info("SSE connection established: {} -> {}", httpPost.getRequestLine(), response.getStatusLine());
            }

            @Override
            public void failed(final Exception ex) {
                log.error("SSE connection failed: {}", httpPost.getRequestLine(), ex);
                // The exception goes only to the log; onError receives a new, empty StreamResult.
                streamCallBack.onError(callBackId, new StreamResult());
            }

            @Override
            public void cancelled() {
                log.warn("SSE connection cancelled: {}", httpPost.getRequestLine());
            }
        };
    }

    /**
     * 获取数据拼接之后的结果
     *
     * @param panguChatChunks chunks
     * @return PanguChatResp
     * @throws PanguDevSDKException sdk异常
     */
    public static PanguChatResp getAllRespFromChunk(List<PanguChatChunk> panguChatChunks) {
        // Null or empty input is rejected, so the get(0) calls below always have an element.
        if (panguChatChunks == null || panguChatChunks.isEmpty()) {
            throw new PanguDevSDKException("No valid stream response is obtained!");
        }
        StringBuilder sb = new StringBuilder();
        for (PanguChatChunk panguChatChunk : panguChatChunks) {
            // Only the first choice of each chunk is used, and each chunk must have one with a
            // message; chunks added by the consumer below always have non-null content.
            sb.append(panguChatChunk.getChoices().get(0).getMessage().getContent());
        }
        // The id and created time come from the first chunk, and the joined text goes into one
        // choice; for example, chunks "Hel" and "lo" give the content "Hello".
        return PanguChatResp.builder().id(panguChatChunks.get(0).getId()).created(panguChatChunks.get(0).getCreated())
            .choices(Collections.singletonList(PanguChatChoice.builder()
                .message(PanguChatMessage.builder()
                    .content(sb.toString())
                    .build())
                .build()))
            .build();
    }

    /**
     * 获取 Async Consumer
     *
     * @param streamCallBack  用户自定义回调
     * @param callBackId      回调id
     * @param panguChatChunks 返回的chunk数据
     * @return Async Consumer
     */
    public static AsyncCharConsumer<HttpResponse> getAsyncConsumer(StreamCallBack streamCallBack, String callBackId,
                                                                   List<PanguChatChunk> panguChatChunks) {
        // With no event list, plain event pieces are not collected and go through the data parsing
        // path instead.
        return getAsyncConsumer(streamCallBack, callBackId, panguChatChunks, null);
    }

    /**
     * 获取 AsyncCharConsumer
     *
     * @param streamCallBack  用户自定义回调
     * @param callBackId      回调id
     * @param panguChatChunks 返回的chunk数据
     * @param eventChunks     返回的eventData数据
     * @return Async Consumer
     */
    public static AsyncCharConsumer<HttpResponse> getAsyncConsumer(StreamCallBack streamCallBack, String callBackId,
                                                                   List<PanguChatChunk> panguChatChunks, List<String> eventChunks) {
        // Holds state for one response: a cut-off last piece that failed to parse is carried into
        // the next buffer.
        return new AsyncCharConsumer<HttpResponse>() {
            // Kept from onResponseReceived so that buildResult can return it.
            HttpResponse response;
            // Text of a cut-off final piece, held until the next buffer arrives; buildResult also
            // uses it as the error message.
            private String truncatedStr = "";

            @Override
            protected CharsetDecoder createDecoder(ContentType contentType) {
                // Falls back to UTF-8 when the response has no content type or the content type
                // names no charset.
                Charset charset = contentType != null ? contentType.getCharset() : null;
                if (charset == null) {
                    charset = Consts.UTF_8;
                }
                return charset.newDecoder();
            }

            @Override
            protected void onResponseReceived(HttpResponse response) {
                this.response = response;
                // Fires once, when the headers arrive, before any onNewToken call.
                streamCallBack.onStart(callBackId);
            }

            @Override
            protected void onCharReceived(CharBuffer buf, IOControl ioctrl) {
                // The leftover is used once and then cleared, so a piece that fails again is not
                // carried forward twice.
                String bufStr = truncatedStr + buf.toString();
                truncatedStr = "";
                // Trimming first keeps leading or trailing whitespace from producing empty pieces;
                // for example, "A\n\nB\n\n" splits into "A" and "B".
                String[] datas = bufStr.trim().split("\n\n");

                for (String data : datas) {
                    PanguChatChunk panguChatChunk;
                    PanguChatMessage chatMessage;
                    PanguChatBlock panguChatBlock = null;
                    try {
                        // Checked before the plain event test, because moderation pieces also
                        // start with EVENT_PREFIX.
                        if (data.trim().startsWith(BLOCK_PREFIX)) {
                            String panguSSE = data.trim().substring(BLOCK_BEGIN_INDEX).trim();
                            panguChatBlock = JSON.parseObject(panguSSE, PanguChatBlock.class);
                        }
                        // Plain event text is stored without its prefix and produces no token;
                        // this happens only when an event list was given and the piece is not a
                        // moderation block.
                        if (data.trim().startsWith(EVENT_PREFIX) && eventChunks != null && panguChatBlock == null) {
                            eventChunks.add(data.trim().substring(EVENT_BEGIN_INDEX));
                            continue;
                        }
                        // A moderation block becomes a made-up chunk: its suggestion is the id,
                        // the current time in milliseconds is the created value, and its reply is
                        // the content.
                        if (panguChatBlock != null) {
                            long created = System.currentTimeMillis();
                            panguChatChunk = new PanguChatChunk();
                            panguChatChunk.setId(panguChatBlock.getSuggestion());
                            panguChatChunk.setCreated(String.valueOf(created));
                            PanguChatChoice panguChatChoice = new PanguChatChoice();
                            PanguChatMessage panguChatMessage = new PanguChatMessage();
                            panguChatMessage.setContent(panguChatBlock.getReply());
                            panguChatChoice.setMessage(panguChatMessage);
                            panguChatChunk.setChoices(Collections.singletonList(panguChatChoice));
                        } else {
                            String panguSSE = data.substring(BEGIN_INDEX).trim();
                            panguChatChunk = JSON.parseObject(panguSSE, PanguChatChunk.class);
                        }
                        // A chunk with no choices throws here, and the catch below handles that
                        // the same way as a parse error.
                        chatMessage = panguChatChunk.getChoices().get(0).getMessage();
                    } catch (Exception e) {
                        // Only the last piece of a buffer that does not end with a blank line can
                        // be cut off; it is kept for the next buffer. Other failed pieces are
                        // dropped.
                        if (data.equals(datas[datas.length - 1]) && !bufStr.endsWith("\n\n")) {
                            truncatedStr = data;
                        }
                        continue;
                    }
                    // Chunks whose message or content is null are skipped silently, so the list
                    // only holds chunks that produced a token.
                    if (chatMessage != null && chatMessage.getContent() != null) {
                        streamCallBack.onNewToken(callBackId, LLMResp.builder().answer(chatMessage.getContent()).build());
                        panguChatChunks.add(panguChatChunk);
                    }
                }
            }

            @Override
            protected HttpResponse buildResult(HttpContext context) {
                // With no chunks at all, the leftover text (if there is any) becomes the error
                // message, showing what could not be parsed.
                if (ObjectUtils.isEmpty(panguChatChunks)) {
                    throw new PanguDevSDKException(
                        StringUtils.isEmpty(truncatedStr) ? "No valid stream response is obtained!" : truncatedStr);
                }
                // The chain falls back to an empty answer if the joined response has no choice,
                // message or content.
                String answer = Optional.ofNullable(StreamHelper.getAllRespFromChunk(panguChatChunks).getChoices())
                        .flatMap(choice -> choice.stream().findFirst())
                        .map(PanguChatChoice::getMessage).map(PanguChatMessage::getContent).orElse(StringUtils.EMPTY);
                // onEnd runs after every onNewToken call and carries the full joined answer.
                streamCallBack.onEnd(callBackId, new StreamResult(), LLMResp.builder().answer(answer).build());
                return response;
            }

        };
    }
}
