package com.taldenex.pangu.dev.sdk.api.llms;

import com.taldenex.pangu.dev.sdk.api.llms.response.LLMResp;

/**
 * 大模型，由调用方实现
 */
public interface LLM {
    /**
     * 向大模型提问
     *
     * @param prompt 提示词
     * @return 回答
     */
    LLMResp ask(String prompt);
}
