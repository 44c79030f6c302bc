/*
 * Adapts a VectorStore to the Retriever contract. getRelevantDocuments sends each query to a
 * search method on the wrapped store, chosen by a search type fixed in the constructor.
 */
package com.taldenex.pangu.dev.sdk.retriever;

import com.taldenex.pangu.dev.sdk.api.memory.bo.Document;
import com.taldenex.pangu.dev.sdk.vectorstore.SearchType;
import com.taldenex.pangu.dev.sdk.vectorstore.VectorStore;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * 向量数据库检索器
 */
@Slf4j
public class VectorStoreRetriever extends Retriever {
    private VectorStore vectorStore;
    private SearchType searchType;

    /**
     * VectorStoreRetriever是一个使用向量量化保存文本并支持通过向量返回关联文档的Retriever
     *
     * @param vector 传入底层使用的向量量化保存文本并支持通过向量返回关联文档的类对象
     */
    public VectorStoreRetriever(VectorStore vector) {
        this.vectorStore = vector;
        // The field is private and is set only here, so every query takes the SIMILARITY branch
        // and calls the store's one-argument similaritySearch.
        this.searchType = SearchType.SIMILARITY;
    }

    /**
     * 根据查询字符串获取相关文档列表
     *
     * @param query 查询字符串，用于搜索相关文档
     * @return 返回一个文档对象列表，包含与查询字符串相关的文档
     */
    @Override
    public List<Document> getRelevantDocuments(String query) {
        switch (searchType) {
            case SIMILARITY:
                return this.vectorStore.similaritySearch(query);
            case SIMILARITY_SCORE:
                // The unsupported types log an error and return an empty list instead of throwing,
                // so callers cannot tell them apart from a search that found nothing.
                log.error("not implement.");
                return new ArrayList<>();
            case MMR:
                return this.vectorStore.maxMarginalRelevanceSearch(query);
            default:
                log.error("search type not support.");
                return new ArrayList<>();
        }
    }

}
