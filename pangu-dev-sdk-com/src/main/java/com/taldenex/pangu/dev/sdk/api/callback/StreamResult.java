package com.taldenex.pangu.dev.sdk.api.callback;

/**
 * 流式推理结果，随 onEnd、onError 回调传给调用方
 */
public class StreamResult {
}
