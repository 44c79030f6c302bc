/*
 * Request body for the gallery chat call, built with Lombok's builder and written as JSON by
 * fastjson, whose field names override the Java names.
 */
package com.taldenex.pangu.dev.sdk.client.gallery.chat;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * Gallery chat 接口的请求体
 */
@Builder
@Data
public class GalleryChatReq {
    /**
     * 输入的prompt内容
     */
    private String prompt;

    /**
     * 生成文本时候的温度
     */
    private Double temperature;

    /**
     * Sent as top_p; a boxed Double, so it stays null when unset.
     */
    @JSONField(name = "top_p")
    private Double topP;

    /**
     * 响应的最大tokens
     */
    @JSONField(name = "max_tokens")
    private Integer maxTokens;

    /**
     * 是否启用流式请求
     */
    @JSONField(name = "stream")
    private boolean isStream;

    /**
     * 历史对话记录
     */
    @JSONField(name = "history")
    private List<List<String>> history;

}
