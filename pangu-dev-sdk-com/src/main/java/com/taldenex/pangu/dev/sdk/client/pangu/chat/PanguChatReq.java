/*
 * Request body for the Pangu chat call, sent through fastjson; the JSONField names turn camelCase
 * fields into snake_case keys such as max_tokens, top_p and presence_penalty, and answerNum goes
 * out as n. The boxed options can stay null when unset, while stream is a primitive that defaults
 * to false.
 */
package com.taldenex.pangu.dev.sdk.client.pangu.chat;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 盘古 chat 接口的请求体
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PanguChatReq {
    private List<PanguChatMessage> messages;

    @JSONField(name = "max_tokens")
    private Integer maxTokens;

    private Double temperature;

    @JSONField(name = "top_p")
    private Double topP;

    /**
     * 回答个数
     */
    @JSONField(name = "n")
    private Integer answerNum;

    @JSONField(name = "presence_penalty")
    private Double presencePenalty;

    @JSONField(name = "with_prompt")
    private Boolean withPrompt;

    /**
     * 是否启用流式请求
     */
    private boolean stream;
}
