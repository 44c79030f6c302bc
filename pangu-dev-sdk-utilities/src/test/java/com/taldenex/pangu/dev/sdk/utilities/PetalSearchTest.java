package com.taldenex.pangu.dev.sdk.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldenex.pangu.dev.sdk.api.memory.bo.Document;
import com.taldenex.pangu.dev.sdk.api.memory.config.ServerInfo;
import com.taldenex.pangu.dev.sdk.api.retriever.config.WebSearchConfig;
import com.taldenex.pangu.dev.sdk.exception.PanguDevSDKException;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.StubServers;

class PetalSearchTest {
    private static StubServers stubs;

    @BeforeAll
    static void startStubs() throws IOException {
        stubs = StubServers.start(0, Collections.emptyList(), "app-id", "app-key", 60);
    }

    @AfterAll
    static void stopStubs() {
        // Stops every server that StubServers.start launched, so no port stays bound after the
        // class.
        stubs.stopAll();
    }

    /**
     * Only the password varies, which lets one helper build both the accepted and the rejected
     * client.
     */
    private static PetalSearch search(String password) {
        return new PetalSearch(WebSearchConfig.builder().serverInfo(ServerInfo.builder()
            .url(stubs.webSearch().url()).user("app-id").password(password).build()).build());
    }

    @Test
    void queriesPagesAsDocuments() {
        List<Document> docs = search("app-key").query("sourdough starter flour", 3);
        // topK is an upper bound; fewer than three pages may come back.
        assertTrue(docs.size() <= 3);
        assertTrue(docs.get(0).getPageContent().toLowerCase().contains("starter"));
        assertEquals("Caring for a Sourdough Starter", docs.get(0).getSource().get("title"));
        // The source map repeats the page text under "content", equal to getPageContent.
        assertEquals(docs.get(0).getPageContent(), docs.get(0).getSource().get("content"));
        assertEquals("Introduction to Binary Search",
            search("app-key").search("binary search sorted array", 1).getWebPages().get(0).getTitle());
        assertEquals("app-id", stubs.webSearch().lastHeader("X-HW-ID"));

        assertThrows(PanguDevSDKException.class, () -> search("wrong-key").query("sourdough", 3));
    }
}
