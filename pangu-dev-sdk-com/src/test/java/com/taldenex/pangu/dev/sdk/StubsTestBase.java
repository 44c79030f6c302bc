package com.taldenex.pangu.dev.sdk;

import java.io.IOException;
import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import stubs.StubServers;

/**
 * Starts the stand-ins on free ports for a test class: "forbiddenword" is moderated, the web search
 * wants user "app-id" with appkey "app-key".
 */
public abstract class StubsTestBase {
    protected static StubServers stubs;

    @BeforeAll
    static void startStubs() throws IOException {
        stubs = StubServers.start(0, Collections.singletonList("forbiddenword"), "app-id", "app-key", 60);
    }

    @AfterAll
    static void stopStubs() {
        stubs.stopAll();
    }
}
