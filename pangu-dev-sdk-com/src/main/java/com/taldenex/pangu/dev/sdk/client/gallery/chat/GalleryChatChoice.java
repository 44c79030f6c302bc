/*
 * One answer in a Gallery chat reply or stream chunk, holding only the generated text.
 */
package com.taldenex.pangu.dev.sdk.client.gallery.chat;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Gallery chat 的一个回答
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GalleryChatChoice {
    private String text;
}
