package com.taldenex.pangu.dev.sdk.client.pangu.chat;

import lombok.Data;

/**
 * 流式响应中的内容审核拦截信息
 */
@Data
public class PanguChatBlock {
    /**
     * 审核建议
     */
    private String suggestion;

    /**
     * 拦截后的回复
     */
    private String reply;
}
