/*
 * One streamed piece of a Gallery chat, with its id, creation time and partial answers.
 */
package com.taldenex.pangu.dev.sdk.client.gallery.chat;

import java.util.List;

import lombok.Data;

/**
 * Gallery chat 流式响应的一个片段
 */
@Data
public class GalleryChatChunk {
    private String id;

    private Long created;

    private List<GalleryChatChoice> choices;
}
