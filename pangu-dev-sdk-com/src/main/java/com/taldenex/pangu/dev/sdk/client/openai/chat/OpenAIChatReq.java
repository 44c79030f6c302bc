/*
 * Body of an OpenAI-style chat call. JSONField names map the Java fields to snake_case keys such
 * as max_tokens and top_p, and answerNum is sent as "n".
 */
package com.taldenex.pangu.dev.sdk.client.openai.chat;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * OpenAI风格 chat 接口的请求体
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OpenAIChatReq {
    private String model;

    private List<OpenAIChatMessage> messages;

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

    @JSONField(name = "frequency_penalty")
    private Double frequencyPenalty;

    /**
     * A primitive, so it is false unless set, which makes a request non-streaming by default.
     */
    private boolean stream;
}
