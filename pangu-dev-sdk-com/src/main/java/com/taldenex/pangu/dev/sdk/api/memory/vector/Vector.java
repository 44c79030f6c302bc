package com.taldenex.pangu.dev.sdk.api.memory.vector;

import com.taldenex.pangu.dev.sdk.api.memory.bo.Document;

import java.util.List;
import java.util.Map;

/**
 * 向量数据库接口
 */
public interface Vector {
    /**
     * 批量插入文本
     *
     * @param texts 文本
     * @return 插入数据的ID
     */
    List<String> addTexts(List<String> texts);

    /**
     * 批量插入文本及其元数据
     *
     * @param texts     文本
     * @param metadatas 与文本一一对应的元数据
     * @return 插入数据的ID
     */
    List<String> addTexts(List<String> texts, List<Map<String, Object>> metadatas);

    /**
     * 批量插入问答对
     *
     * @param qaTexts 问答对
     * @param weight  问答对的参数
     * @return 插入数据的ID
     */
    List<String> addQATexts(List<Map<String, String>> qaTexts, Map<String, Integer> weight);

    /**
     * 相似检索
     *
     * @param query 查询内容
     * @return 检索结果
     */
    List<Document> similaritySearch(String query);

    /**
     * 相似检索
     *
     * @param query 查询内容
     * @param topK  结果数量
     * @return 检索结果
     */
    List<Document> similaritySearch(String query, int topK);

    /**
     * 相似检索
     *
     * @param query          查询内容
     * @param topK           结果数量
     * @param scoreThreshold 得分阈值
     * @return 检索结果
     */
    List<Document> similaritySearch(String query, int topK, float scoreThreshold);

    /**
     * 清空数据库
     */
    void clear();
}
