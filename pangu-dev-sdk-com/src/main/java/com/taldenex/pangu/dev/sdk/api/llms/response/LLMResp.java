package com.taldenex.pangu.dev.sdk.api.llms.response;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 大模型回答
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LLMResp {
    /**
     * 回答文本
     */
    private String answer;
}
