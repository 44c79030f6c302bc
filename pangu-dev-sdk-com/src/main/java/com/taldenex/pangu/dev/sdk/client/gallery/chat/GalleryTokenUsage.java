package com.taldenex.pangu.dev.sdk.client.gallery.chat;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

/**
 * Gallery chat 接口的tokens用量
 */
@Data
public class GalleryTokenUsage {
    /**
     * 输入prompt使用的tokens
     */
    @JSONField(name = "prompt_tokens")
    private long promptTokens;

    /**
     * 输出模型回复使用的tokens
     */
    @JSONField(name = "completion_tokens")
    private long completionTokens;

    /**
     * 输入输出使用的总tokens
     */
    @JSONField(name = "total_tokens")
    private long totalTokens;

}
