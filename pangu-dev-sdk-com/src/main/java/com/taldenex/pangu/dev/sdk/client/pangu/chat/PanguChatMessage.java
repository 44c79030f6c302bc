/*
 * One chat turn for the Pangu chat request: a role string and its text, with Lombok builder,
 * accessors and constructors.
 */
package com.taldenex.pangu.dev.sdk.client.pangu.chat;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 盘古 chat 消息
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PanguChatMessage {
    /**
     * 角色，如 user、assistant
     */
    private String role;

    private String content;
}
