/*
 * One OpenAI-style answer, which wraps the reply as a message with a role and content.
 */
package com.taldenex.pangu.dev.sdk.client.openai.chat;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * OpenAI风格 chat 的一个回答
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OpenAIChatChoice {
    private OpenAIChatMessage message;
}
