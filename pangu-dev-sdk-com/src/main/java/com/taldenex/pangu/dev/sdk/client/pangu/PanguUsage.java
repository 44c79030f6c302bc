/*
 * Holds token counts for a chat reply, mapped to snake_case JSON keys; streaming chat fills only
 * completionTokens, so the others stay zero.
 */
package com.taldenex.pangu.dev.sdk.client.pangu;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

@Data
public class PanguUsage {
    /**
     * prompt_tokens
     */
    @JSONField(name = "prompt_tokens")
    private long promptTokens;

    /**
     * completion_tokens
     */
    @JSONField(name = "completion_tokens")
    private long completionTokens;

    /**
     * total_tokens
     */
    @JSONField(name = "total_tokens")
    private long totalTokens;
}
