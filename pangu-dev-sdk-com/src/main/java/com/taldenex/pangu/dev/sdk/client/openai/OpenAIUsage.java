/*
 * Holds the token counts of an OpenAI reply, mapping its snake_case JSON keys to long fields with
 * Lombok-generated accessors.
 */
package com.taldenex.pangu.dev.sdk.client.openai;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

/**
 * AI应答额度信息
 */
@Data
public class OpenAIUsage {
    @JSONField(name = "prompt_tokens")
    private long promptTokens;

    @JSONField(name = "completion_tokens")
    private long completionTokens;

    @JSONField(name = "total_tokens")
    private long totalTokens;
}
