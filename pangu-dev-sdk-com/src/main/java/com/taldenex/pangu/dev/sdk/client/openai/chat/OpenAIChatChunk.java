/*
 * One streamed OpenAI-style piece, in which the choices carry the partial messages.
 */
package com.taldenex.pangu.dev.sdk.client.openai.chat;

import java.util.List;

import lombok.Data;

/**
 * OpenAI风格 chat 流式响应的一个片段
 */
@Data
public class OpenAIChatChunk {
    private String id;

    private String model;

    private String object;

    private Long created;

    private List<OpenAIChatChoice> choices;
}
