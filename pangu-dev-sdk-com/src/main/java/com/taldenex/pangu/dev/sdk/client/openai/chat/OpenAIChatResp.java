/*
 * A complete OpenAI-style chat reply, holding its id, model, object type, creation time, answers
 * and token usage.
 */
package com.taldenex.pangu.dev.sdk.client.openai.chat;

import com.taldenex.pangu.dev.sdk.client.openai.OpenAIUsage;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * OpenAI风格 chat 接口的响应体
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OpenAIChatResp {
    private String id;

    private String model;

    private String object;

    private Long created;

    private List<OpenAIChatChoice> choices;

    private OpenAIUsage usage;
}
