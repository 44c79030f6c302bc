/*
 * Runs PetalSearch against the web-search stub. The ServerInfo user and password are sent as auth
 * headers, and each hit is mapped to a WebSearchResult with title, URL, category, score and
 * summary. A wrong key or an empty password gives null rather than a list.
 */
package com.taldenex.pangu.dev.sdk.tool.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldenex.pangu.dev.sdk.StubsTestBase;
import com.taldenex.pangu.dev.sdk.api.memory.config.ServerInfo;
import com.taldenex.pangu.dev.sdk.api.retriever.config.WebSearchConfig;

import java.util.List;

import org.junit.jupiter.api.Test;

class PetalSearchTest extends StubsTestBase {
    /**
     * The password is sent as the app key. The stub accepts only "app-key".
     */
    private static PetalSearch search(String password) {
        return new PetalSearch(WebSearchConfig.builder().serverInfo(ServerInfo.builder()
            .url(stubs.webSearch().url() + "/search").user("app-id").password(password).build()).build());
    }

    @Test
    void searchesTheWeb() {
        List<WebSearchResult> tea = search("app-key").search("green tea steeping", 2);
        // The second argument caps the number of results.
        assertTrue(tea.size() <= 2);
        assertEquals("Brewing Green Tea at Home", tea.get(0).getTitle());
        assertEquals("https://example.org/tea/green-tea-brewing", tea.get(0).getUrl());
        assertEquals("food", tea.get(0).getCategory());
        assertEquals(0.72, tea.get(0).getScore());
        assertTrue(tea.get(0).getSummary().startsWith("Water temperature"));
        assertEquals("The Phases of the Moon", search("app-key").search("moon phases", 3).get(0).getTitle());
        // Reads the header of the latest request, the moon search, which was sent with the same
        // key.
        assertEquals("app-key", stubs.webSearch().lastHeader("X-HW-APPKEY"));

        assertNull(search("wrong-key").search("green tea", 2));
        // without a password no auth headers are sent
        assertNull(search("").search("green tea", 2));
        assertNull(stubs.webSearch().lastHeader("X-HW-ID"));
    }
}
