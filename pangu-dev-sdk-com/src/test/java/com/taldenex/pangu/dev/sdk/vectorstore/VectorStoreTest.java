/*
 * Checks the batching and defaults of the base VectorStore through RecordingStore, whose hooks
 * record what they are handed instead of storing it. With bulkTokenSize 10, texts and QA pairs are
 * grouped by their summed length. Missing texts are padded to match the metadata count, and a
 * query-only similaritySearch forwards topK 4 and threshold 0.2.
 */
package com.taldenex.pangu.dev.sdk.vectorstore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.taldenex.pangu.dev.sdk.api.memory.bo.Document;
import com.taldenex.pangu.dev.sdk.api.memory.config.VectorStoreConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class VectorStoreTest {
    /**
     * Records the batches VectorStore hands to its subclass.
     */
    static class RecordingStore extends VectorStore {
        /**
         * Each addTextsFull call adds one entry, copied into a new list so the record keeps the
         * batch as it was at call time.
         */
        final List<List<String>> batches = new ArrayList<>();

        final List<List<Map<String, Object>>> metaBatches = new ArrayList<>();

        final List<Integer> qaBatchSizes = new ArrayList<>();

        String search;

        RecordingStore(int bulkTokenSize) {
            super(VectorStoreConfig.builder().bulkTokenSize(bulkTokenSize).build());
        }

        @Override
        protected List<String> addTextsFull(List<String> texts, List<Map<String, Object>> metadatas) {
            batches.add(new ArrayList<>(texts));
            metaBatches.add(new ArrayList<>(metadatas));
            // The texts are returned as their own ids, so addTexts yields the batches joined back
            // together.
            return texts;
        }

        @Override
        protected List<String> addQATextsFull(List<Map<String, String>> qaTexts, Map<String, Integer> weight) {
            qaBatchSizes.add(qaTexts.size());
            // One "qa" id per pair lets addQATexts' result be counted.
            return Collections.nCopies(qaTexts.size(), "qa");
        }

        @Override
        public List<Document> similaritySearch(String query, int topK, float scoreThreshold) {
            search = query + "/" + topK + "/" + scoreThreshold;
            return new ArrayList<>();
        }

        @Override
        protected boolean delIndex() {
            // Deletion always reports success here; clear is not exercised in this class.
            return true;
        }
    }

    @Test
    void textsAreBatchedByTheirSummedLength() {
        RecordingStore store = new RecordingStore(10);
        // With a limit of 10, "aaaa" plus "bbbbb" is 9 and fits, but adding "ccc" would make 12,
        // so "ccc" opens a new batch. Adding the 12-character text would make 15, so it opens its
        // own batch even though it exceeds the limit alone. "e" then starts a fresh batch.
        store.addTexts(Arrays.asList("aaaa", "bbbbb", "ccc", "dddddddddddd", "e"));
        // a text that would pass the limit starts a new batch; an oversized one goes alone
        assertEquals(Arrays.asList(Arrays.asList("aaaa", "bbbbb"), Arrays.asList("ccc"),
            Arrays.asList("dddddddddddd"), Arrays.asList("e")), store.batches);
        // No metadata was given, so each text is paired with an empty map.
        assertEquals(new HashMap<>(), store.metaBatches.get(0).get(0));

        // With the same limit of 10, the first two pairs share one batch and the third starts
        // another, giving sizes 2 and 1.
        store.addQATexts(Arrays.asList(Collections.singletonMap("q", "abc"), Collections.singletonMap("a", "defgh"),
            Collections.singletonMap("q", "ijk")), null);
        assertEquals(Arrays.asList(2, 1), store.qaBatchSizes);
    }

    @Test
    void missingTextsArePaddedForMetadata() {
        RecordingStore store = new RecordingStore(10);
        List<Map<String, Object>> metas = Arrays.asList(Collections.singletonMap("k", 1),
            Collections.singletonMap("k", 2));
        // Null texts with two metadata maps are padded to two empty strings, which come back as
        // the ids.
        assertEquals(Arrays.asList("", ""), store.addTexts(null, metas));
        assertEquals(metas, store.metaBatches.get(0));

        store.addDocuments(Collections.singletonList(Document.builder().pageContent("doc")
            .metadata(Collections.singletonMap("page", 3)).build()));
        // The document's metadata reaches addTextsFull unchanged, as the first entry of the second
        // batch.
        assertEquals(Collections.singletonMap("page", 3), store.metaBatches.get(1).get(0));
    }

    @Test
    void searchDefaults() {
        RecordingStore store = new RecordingStore(10);
        store.similaritySearch("q");
        // A query-only search fills in topK 4 and threshold 0.2 before calling the three-argument
        // overload.
        assertEquals("q/4/0.2", store.search);
    }
}
