package com.taldenex.pangu.dev.sdk.api.callback;

import com.taldenex.pangu.dev.sdk.api.llms.response.LLMResp;

/**
 * 流式推理回调，由调用方实现
 */
public interface StreamCallBack {
    /**
     * 收到响应，开始输出
     *
     * @param streamId 回调id
     */
    void onStart(String streamId);

    /**
     * 收到一个新的输出片段
     *
     * @param streamId 回调id
     * @param llmResp  片段内容
     */
    void onNewToken(String streamId, LLMResp llmResp);

    /**
     * 输出结束
     *
     * @param streamId     回调id
     * @param streamResult 流式结果
     * @param llmResp      完整回答
     */
    void onEnd(String streamId, StreamResult streamResult, LLMResp llmResp);

    /**
     * 连接失败
     *
     * @param streamId     回调id
     * @param streamResult 流式结果
     */
    void onError(String streamId, StreamResult streamResult);
}
