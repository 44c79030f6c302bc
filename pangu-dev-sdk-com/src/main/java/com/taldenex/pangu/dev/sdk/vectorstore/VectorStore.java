package com.taldenex.pangu.dev.sdk.vectorstore;

import com.taldenex.pangu.dev.sdk.api.memory.bo.Document;
import com.taldenex.pangu.dev.sdk.api.memory.config.VectorStoreConfig;
import com.taldenex.pangu.dev.sdk.api.memory.vector.Vector;
import com.taldenex.pangu.dev.sdk.exception.PanguDevSDKException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 抽象类VectorStore是向量存储类 VectorDB 抽象类
 */
public abstract class VectorStore implements Vector {
    /**
     * Upper bound on the summed String.length() of one batch passed to addTextsFull. It counts
     * characters, not tokens.
     */
    private int bulkTokenSize;

    /**
     * 抽象类VectorStore是向量存储类VectorDB 抽象类
     *
     * @param config 向量存储配置
     */
    public VectorStore(VectorStoreConfig config) {
        this.bulkTokenSize = config.getBulkTokenSize();
    }

    /**
     * 批量插入数据
     *
     * @param texts 需要插入的文本数组
     * @return 返回插入数据的 ID 数组
     */
    @Override
    public List<String> addTexts(List<String> texts) {
        List<Map<String, Object>> metadatas = new ArrayList<>();
        texts.forEach(s -> {
            // One empty metadata map per text keeps both lists the same length.
            metadatas.add(new HashMap<>());
        });
        return addTexts(texts, metadatas);
    }

    /**
     * 批量插入
     *
     * @param texts     需要插入的文本数组
     * @param metadatas 文本数组对应的 ES 可过滤字段（metadata），必须要与 textList 一一对应，若 textList 为空 metaList 不为空，则按 metaList 补齐空文本
     * @return 返回插入数据ID数组
     */
    @Override
    public List<String> addTexts(List<String> texts, List<Map<String, Object>> metadatas) {
        List<String> alignTexts;
        // With no texts but some metadata, pads with empty strings so the loop runs once per
        // metadata entry; null texts with no metadata give no entries.
        if (texts == null || (texts.size() == 0 && metadatas.size() > 0)) {
            alignTexts = new ArrayList<>();
            metadatas.forEach(s -> {
                alignTexts.add("");
            });
        } else {
            alignTexts = texts;
        }
        List<String> ids = new ArrayList<>();
        List<String> bulkTexts = new ArrayList<>();
        List<Map<String, Object>> bulkMetas = new ArrayList<>();
        int textsLength = 0;
        for (int index = 0; index < alignTexts.size(); ++index) {
            final int textLen = alignTexts.get(index) == null ? 0 : alignTexts.get(index).length();
            // Flushes before adding an item that would exceed the limit, never with an empty
            // batch, so an oversized text goes alone. For example, limit 10 and lengths 4, 5, 3
            // give batches [4, 5] and [3].
            if (textsLength + textLen > bulkTokenSize && bulkTexts.size() > 0) {
                ids.addAll(addTextsFull(bulkTexts, bulkMetas));
                bulkTexts.clear();
                bulkMetas.clear();
                textsLength = 0;
            }
            bulkTexts.add(alignTexts.get(index));
            // metadatas must be at least as long as the aligned texts.
            bulkMetas.add(metadatas.get(index));
            textsLength += textLen;
        }
        // The last batch is always sent, even an empty one when the input was empty.
        ids.addAll(addTextsFull(bulkTexts, bulkMetas));
        return ids;
    }

    /**
     * 添加文本到向量数据库中。
     *
     * @param texts     待添加的文本列表。
     * @param metadatas 待添加的文本对应的元数据列表。
     * @return 添加成功的ID列表。
     */
    protected abstract List<String> addTextsFull(List<String> texts, List<Map<String, Object>> metadatas);

    /**
     * 批量插入 Documents
     *
     * @param documents Documents 对象数组
     * @return 插入数据的 ID 数组
     */
    public List<String> addDocuments(List<Document> documents) {
        List<String> texts = new ArrayList<>();
        List<Map<String, Object>> metadatas = new ArrayList<>();
        documents.forEach(s -> {
            texts.add(s.getPageContent());
            metadatas.add(s.getMetadata());
        });

        return addTexts(texts, metadatas);
    }

    /**
     * 批量添加代表问题-答案对场景
     *
     * @param qaTexts 问答对
     * @param weight  问答对的参数
     * @return 返回添加id数组
     */
    @Override
    public List<String> addQATexts(List<Map<String, String>> qaTexts, Map<String, Integer> weight) {
        List<String> ids = new ArrayList<>();
        List<Map<String, String>> bulkTexts = new ArrayList<>();
        int textsLength = 0;
        for (int index = 0; index < qaTexts.size(); ++index) {
            // A QA pair's length is the sum of all its value lengths. For example, {q: "abc", a:
            // "de"} counts 5.
            final int textLen = qaTexts.get(index).values().stream().mapToInt(String::length).sum();

            if (textsLength + textLen > bulkTokenSize && bulkTexts.size() > 0) {
                ids.addAll(addQATextsFull(bulkTexts, weight));
                bulkTexts.clear();
                textsLength = 0;
            }
            textsLength += textLen;
            bulkTexts.add(qaTexts.get(index));
        }
        ids.addAll(addQATextsFull(bulkTexts, weight));
        return ids;
    }

    /**
     * 批量添加
     *
     * @param qaTexts 问答对
     * @param weight  问答对的参数
     * @return id数组
     */
    protected abstract List<String> addQATextsFull(List<Map<String, String>> qaTexts, Map<String, Integer> weight);

    /**
     * 根据查询内容 query 搜索相似数据
     *
     * @param query 查询内容
     * @return 搜索结果
     */
    @Override
    public List<Document> similaritySearch(String query) {
        // Defaults to topK 4, and the next overload adds score threshold 0.2.
        return similaritySearch(query, 4);
    }

    /**
     * 根据查询内容 query 搜索相似数据
     *
     * @param query 查询内容
     * @param topK  搜索结果数量
     * @return 搜索结果
     */
    @Override
    public List<Document> similaritySearch(String query, int topK) {
        return similaritySearch(query, topK, 0.2f);
    }

    /**
     * 清空数据库
     */
    @Override
    public void clear() {
        // The success flag from delIndex is discarded.
        delIndex();
    }

    /**
     * 删除 index 索引
     *
     * @return 删除是否成功
     */
    protected abstract boolean delIndex();


    /**
     * 最大边际相关性检索
     *
     * @param query 查询字段
     * @return 查询结果
     */
    public List<Document> maxMarginalRelevanceSearch(String query) {
        // Defaults: keep 4 results out of 20 fetched, with score threshold 0.5.
        int top = 4;
        int fetchTop = 20;
        float scoreThreshold = 0.5f;
        return maxMarginalRelevanceSearch(query, top, fetchTop, scoreThreshold);
    }

    /**
     * 最大边际相关性检索
     *
     * @param query            查询字段
     * @param top              查询数量
     * @param fetchTop         初步检索数量
     * @param scoreThreshold   检索阈值
     * @return 查询结果
     */
    public List<Document> maxMarginalRelevanceSearch(String query, int top, int fetchTop, float scoreThreshold) {
        throw new PanguDevSDKException("Method not implemented: maxMarginalRelevanceSearch");
    }
}
