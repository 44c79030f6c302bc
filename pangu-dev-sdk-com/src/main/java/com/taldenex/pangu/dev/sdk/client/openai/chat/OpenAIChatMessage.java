/*
 * A single chat turn pairing a role with its text, used both in request message lists and in
 * answers.
 */
package com.taldenex.pangu.dev.sdk.client.openai.chat;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * OpenAI风格 chat 消息
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OpenAIChatMessage {
    /**
     * 角色，如 system、user、assistant
     */
    private String role;

    private String content;
}
