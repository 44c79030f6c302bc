/*
 * One streamed piece of a Pangu chat; unlike the other chunk types, created is kept as a string.
 */
package com.taldenex.pangu.dev.sdk.client.pangu.chat;

import java.util.List;

import lombok.Data;

/**
 * 盘古 chat 流式响应的一个片段
 */
@Data
public class PanguChatChunk {
    private String id;

    private String created;

    private List<PanguChatChoice> choices;
}
