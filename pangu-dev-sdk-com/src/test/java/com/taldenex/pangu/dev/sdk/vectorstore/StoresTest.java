package com.taldenex.pangu.dev.sdk.vectorstore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldenex.pangu.dev.sdk.StubsTestBase;
import com.taldenex.pangu.dev.sdk.api.memory.bo.Document;
import com.taldenex.pangu.dev.sdk.api.memory.config.ServerInfo;
import com.taldenex.pangu.dev.sdk.api.memory.config.ServerInfoTool;
import com.taldenex.pangu.dev.sdk.api.memory.config.VectorStoreConfig;
import com.taldenex.pangu.dev.sdk.exception.PanguDevSDKException;
import com.taldenex.pangu.dev.sdk.retriever.VectorStoreRetriever;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.common.settings.Settings;
import org.junit.jupiter.api.Test;

class StoresTest extends StubsTestBase {
    /**
     * With settings, the index is created first.
     */
    private static CSSSemanticVectorStore semanticStore(String index, Settings.Builder settings) throws IOException {
        // Passing null skips creation, which the missing-index case relies on to get a store whose
        // index does not exist.
        if (settings != null) {
            try (RestHighLevelClient client = new RestHighLevelClient(RestClient.builder(
                HttpHost.create(stubs.searchCluster().url())))) {
                // The inference field list is added to the caller's builder, so extra settings
                // such as the write block in the blocked case go out in the same create request.
                client.indices().create(new CreateIndexRequest(index).settings(settings
                    .putList("index.inference.field", "title:model", "content:model")), RequestOptions.DEFAULT);
            }
        }
        // Texts are stored under the "content" key, and bulkTokenSize 60 sets how the base class
        // batches them before they are sent.
        return new CSSSemanticVectorStore(VectorStoreConfig.builder().indexName(index).textKey("content")
            .bulkTokenSize(60).serverInfo(ServerInfo.builder().url(stubs.searchCluster().url()).build()).build());
    }

    /**
     * The title sits at the top level and the source in a nested "metadata" map. The search
     * results show the nested map coming back as getMetadata and the title through getSource.
     */
    private static Map<String, Object> meta(String title, String source) {
        Map<String, Object> meta = new HashMap<>();
        meta.put("title", title);
        meta.put("metadata", Collections.singletonMap("source", source));
        return meta;
    }

    @Test
    void semanticStoreAddsSearchesAndClears() throws IOException {
        CSSSemanticVectorStore store = semanticStore("planets", Settings.builder());
        // addTexts returns one entry per text, so two texts give a list of two.
        assertEquals(2, store.addTexts(Arrays.asList("Jupiter is the largest planet of the solar system.",
            "Mars is called the red planet."), Arrays.asList(meta("Jupiter", "book"), meta("Mars", "web"))).size());
        store.addDocuments(Collections.singletonList(Document.builder().pageContent("Venus is the hottest planet.")
            .metadata(meta("Venus", "atlas")).build()));
        // QA pairs are added with a null weight map.
        store.addQATexts(Arrays.asList(Collections.singletonMap("Which planet has rings?", "Saturn"),
            Collections.singletonMap("Which planet is closest to the sun?", "Mercury")), null);

        List<Document> hits = store.similaritySearch("largest planet");
        assertEquals("Jupiter is the largest planet of the solar system.", hits.get(0).getPageContent());
        assertEquals(1.0f, hits.get(0).getScore());
        assertEquals("book", hits.get(0).getMetadata().get("source"));
        assertEquals("Jupiter", hits.get(0).getSource().get("title"));
        // The QA pair is found through its question, and the page content also holds the answer
        // "Saturn".
        assertTrue(store.similaritySearch("which planet has rings", 1).get(0).getPageContent().contains("Saturn"));
        // scores below the threshold are dropped
        assertEquals(1, store.similaritySearch("hottest planet", 10, 0.9f).size());
        // The retriever returns the store's own similarity results, so the Venus text comes first
        // here as well.
        assertEquals("Venus is the hottest planet.",
            new VectorStoreRetriever(store).getRelevantDocuments("hottest planet").get(0).getPageContent());

        // After clear the index is empty, so a broad query finds nothing, yet the store still
        // accepts new documents afterwards.
        store.clear();
        assertTrue(store.similaritySearch("planet").isEmpty());
        // documents without metadata
        store.addDocuments(Arrays.asList(Document.builder().pageContent("Jupiter is the largest planet.").build(),
            Document.builder().pageContent("Mars is red.").build()));
        assertEquals("Jupiter is the largest planet.",
            store.similaritySearch("largest planet").get(0).getPageContent());

        // The "missing" index was never created, so the first insert fails. The message is matched
        // exactly, including its trailing space.
        PanguDevSDKException e = assertThrows(PanguDevSDKException.class,
            () -> semanticStore("missing", null).addTexts(Collections.singletonList("text")));
        assertEquals("index is not exists. Indexes should be created first. ", e.getMessage());
        // documents the index rejects fail the insert
        CSSSemanticVectorStore blocked = semanticStore("blocked", Settings.builder().put("index.blocks.write", true));
        // The index was created with index.blocks.write set, so the insert is rejected and the
        // resulting exception message carries the word "blocked".
        e = assertThrows(PanguDevSDKException.class, () -> blocked.addTexts(Collections.singletonList("text")));
        assertTrue(e.getMessage().contains("blocked"));
    }

    @Test
    void toolStoreAddsAndSearchesTools() {
        NyToolVectorStore store = new NyToolVectorStore(VectorStoreConfig.builder()
            .serverInfo(ServerInfoTool.builder().url(stubs.toolSearch().url()).build()).build());
        store.addTools(Arrays.asList(new NyToolVectorStore.ToolMeta(Arrays.asList("weather", "forecast"),
            "weather forecast for a city"), new NyToolVectorStore.ToolMeta(Collections.singletonList("calculator"),
            "calculator for arithmetic")));
        // lastBody holds the latest request body, which shows addTools sending
        // "function":"database".
        assertTrue(stubs.toolSearch().lastBody().contains("\"function\":\"database\""));
        // searchTools returns the names of matching tools, flattened in hit order; only the
        // weather tool matches this query.
        assertEquals(Arrays.asList("weather", "forecast"), store.searchTools("weather in Paris", 3, 0.5f));
        // Both tools match, and the calculator's single name comes before the weather tool's two
        // names.
        assertEquals(Arrays.asList("calculator", "weather", "forecast"),
            store.searchTools("arithmetic calculator and weather", 3, 0.5f));
        // documents scoring above the threshold are dropped, the opposite of the semantic store
        assertTrue(store.searchTools("weather in Paris", 3, -0.5f).isEmpty());

        PanguDevSDKException e = assertThrows(PanguDevSDKException.class,
            () -> store.addQATexts(Collections.singletonList(Collections.singletonMap("q", "a")), null));
        assertEquals("qa test is not support.", e.getMessage());
        // An empty tool list yields an empty result without an error.
        assertTrue(store.addTools(Collections.emptyList()).isEmpty());
    }

    @Test
    void toolStoreTakesAnAnswerWithNoBody() throws IOException {
        // Port 0 lets the OS pick a free port, which is read back through getAddress().getPort()
        // to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Status 204 with length -1 sends headers only, so every request gets an answer with
            // no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            NyToolVectorStore store = new NyToolVectorStore(VectorStoreConfig.builder().serverInfo(ServerInfoTool
                .builder().url("http://127.0.0.1:" + server.getAddress().getPort()).build()).build());
            // With no body, a search gives an empty list, but addTools turns the same empty answer
            // into an exception.
            assertTrue(store.searchTools("weather", 3, 0.5f).isEmpty());
            PanguDevSDKException e = assertThrows(PanguDevSDKException.class, () -> store.addTools(
                Collections.singletonList(new NyToolVectorStore.ToolMeta(Collections.singletonList("a"), "a tool"))));
            assertEquals("add text fail", e.getMessage());
        } finally {
            // Stopping in finally releases the port even when an assertion fails.
            server.stop(0);
        }
    }
}
