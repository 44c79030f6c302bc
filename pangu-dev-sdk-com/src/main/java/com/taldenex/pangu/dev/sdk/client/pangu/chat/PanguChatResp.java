/*
 * Response body of the Pangu chat call: an id, a creation value kept as a string, the answer
 * choices and token usage.
 */
package com.taldenex.pangu.dev.sdk.client.pangu.chat;

import com.taldenex.pangu.dev.sdk.client.pangu.PanguUsage;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 盘古 chat 接口的响应体
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PanguChatResp {
    private String id;

    private String created;

    private List<PanguChatChoice> choices;

    private PanguUsage usage;
}
