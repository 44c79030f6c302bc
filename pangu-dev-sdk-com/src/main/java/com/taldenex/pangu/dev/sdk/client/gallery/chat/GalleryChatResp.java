/*
 * A complete Gallery chat reply, holding its id, creation time, answers and token usage.
 */
package com.taldenex.pangu.dev.sdk.client.gallery.chat;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Gallery chat 接口的响应体
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GalleryChatResp {
    private String id;

    private Long created;

    private List<GalleryChatChoice> choices;

    /**
     * Token counts the service reports for this call.
     */
    private GalleryTokenUsage usage;
}
