package com.taldenex.pangu.dev.sdk.retriever;

import com.taldenex.pangu.dev.sdk.api.memory.bo.Document;

import java.util.List;

/**
 * 检索器
 */
public abstract class Retriever {
    /**
     * 抽象方法，用于获取与给定查询字符串相关的文档列表
     * <p>
     * 该方法是抽象的，由子类提供具体的实现
     * 它通过接收一个查询字符串，返回与之相关的文档列表
     *
     * @param query 查询字符串，用于检索相关文档
     * @return 返回与查询字符串相关的文档列表
     */
    public abstract List<Document> getRelevantDocuments(String query);

}
