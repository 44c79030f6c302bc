/*
 * Records what a streamed chat reports through StreamCallBack so tests can check it afterwards.
 * Stream ids from onStart and the answer of each token go into lists in arrival order. The final
 * answer goes into a field, and an error releases a one-shot latch. Copy-on-write lists and a
 * volatile field let the test thread see values written on the thread that runs the callbacks.
 */
package com.taldenex.pangu.dev.sdk.client;

import com.taldenex.pangu.dev.sdk.api.callback.StreamCallBack;
import com.taldenex.pangu.dev.sdk.api.callback.StreamResult;
import com.taldenex.pangu.dev.sdk.api.llms.response.LLMResp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test callback recording what a streamed chat reports.
 */
public class RecordingCallBack implements StreamCallBack {
    public final List<String> starts = new CopyOnWriteArrayList<>();

    public final List<String> tokens = new CopyOnWriteArrayList<>();

    public volatile String end;

    /**
     * Count of one, so the first onError releases every waiter. Later onError calls change
     * nothing.
     */
    private final CountDownLatch error = new CountDownLatch(1);

    @Override
    public void onStart(String streamId) {
        starts.add(streamId);
    }

    @Override
    public void onNewToken(String streamId, LLMResp llmResp) {
        tokens.add(llmResp.getAnswer());
    }

    @Override
    public void onEnd(String streamId, StreamResult streamResult, LLMResp llmResp) {
        end = llmResp.getAnswer();
    }

    @Override
    public void onError(String streamId, StreamResult streamResult) {
        error.countDown();
    }

    /**
     * onError may be called just after the failed call returns, so wait for it a little.
     */
    public boolean errorReported() throws InterruptedException {
        // Returns true at once if onError already ran, and false if it does not run within 5
        // seconds.
        return error.await(5, TimeUnit.SECONDS);
    }
}
