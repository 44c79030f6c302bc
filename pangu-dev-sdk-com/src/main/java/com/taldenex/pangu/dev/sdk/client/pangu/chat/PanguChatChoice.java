/*
 * One Pangu chat answer, which wraps the reply as a PanguChatMessage.
 */
package com.taldenex.pangu.dev.sdk.client.pangu.chat;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 盘古 chat 的一个回答
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PanguChatChoice {
    private PanguChatMessage message;
}
