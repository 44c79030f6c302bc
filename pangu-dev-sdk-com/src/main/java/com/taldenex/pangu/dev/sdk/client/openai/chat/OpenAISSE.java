/*
 * Wraps the data of one streamed event and recognizes the end-of-stream marker.
 */
package com.taldenex.pangu.dev.sdk.client.openai.chat;

import lombok.Getter;

/**
 * OpenAI风格流式响应的一个事件的数据
 */
@Getter
public class OpenAISSE {
    /**
     * 流结束标记
     */
    private static final String DONE_DATA = "[DONE]";

    private final String data;

    public OpenAISSE(String data) {
        this.data = data;
    }

    /**
     * 是否为流结束标记
     *
     * @return 是结束标记时返回 true
     */
    public boolean isDone() {
        // An exact, case-sensitive match, so padded text or null data counts as not done.
        return DONE_DATA.equals(data);
    }
}
