/*
 * Talks to a remote tool retrieval service by sending JSON bodies with a function name and content
 * in HTTP POST requests to the configured server URL. addTools turns each ToolMeta into a map and
 * passes it to VectorStore.addTexts as metadata, which batches the maps into database calls.
 * searchTools runs a query call and joins the toolIds of each returned entry into one list.
 * Question-answer inserts are rejected, and clearing does nothing on the remote side.
 */
package com.taldenex.pangu.dev.sdk.vectorstore;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.taldenex.pangu.dev.sdk.api.memory.bo.Document;
import com.taldenex.pangu.dev.sdk.api.memory.config.VectorStoreConfig;
import com.taldenex.pangu.dev.sdk.exception.PanguDevSDKException;
import com.taldenex.pangu.dev.sdk.utils.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHeader;

/**
 * NyToolVectorStore是基于远程工具检索服务的向量数据库
 */
public class NyToolVectorStore extends VectorStore {
    /**
     * The parent constructor reads only bulkTokenSize from the config, so the config is kept here;
     * every request reads the server URL from it.
     */
    private VectorStoreConfig storeConfig;

    public NyToolVectorStore(VectorStoreConfig storeConfig) {
        super(storeConfig);
        this.storeConfig = storeConfig;
    }

    /**
     * 添加工具元数据到向量存储中
     *
     * @param tools 要添加的工具元数据列表
     * @return 添加成功的工具元数据列表的ID
     */
    public List<String> addTools(List<ToolMeta> tools) {
        List<Map<String, Object>> metadatas = new ArrayList<>();
        tools.forEach(tool -> {
            // The round trip through JSON turns the ToolMeta fields into the map keys toolIds and
            // toolDesc.
            metadatas.add(JSON.parseObject(JSONObject.toJSONString(tool), new TypeReference<Map<String, Object>>() {
            }));
        });
        // With null texts, addTexts pads one empty string per tool, so every entry has length zero
        // and all tools go out in one database call unless bulkTokenSize is negative. The result
        // is those padded empty strings, because addTextsFull echoes its texts.
        return addTexts(null, metadatas);
    }

    /**
     * 根据查询字符串搜索相关工具
     *
     * @param query          查询字符串
     * @param topK           返回的最相关工具的数量
     * @param scoreThreshold 相关性阈值
     * @return 包含相关工具ID的列表
     */
    public List<String> searchTools(String query, int topK, float scoreThreshold) {
        List<Document> docs = similaritySearch(query, topK, scoreThreshold);
        List<String> toolIds = new ArrayList<>();
        docs.forEach(doc -> {
            // similaritySearchWithScore stores toolIds as a list of strings. IDs from all matches
            // are joined in response order, and duplicates are kept.
            Object ids = doc.getSource().get("toolIds");
            for (Object id : (List) ids) {
                toolIds.add((String) id);
            }
        });
        return toolIds;
    }

    /**
     * 尝试调用 qaTexts 添加文本的接口会遇到报错
     *
     * @param qaTexts 待插入文本
     * @param weight  权重
     */
    @Override
    protected List<String> addQATextsFull(List<Map<String, String>> qaTexts, Map<String, Integer> weight) {
        throw new PanguDevSDKException("qa test is not support.");
    }

    /**
     * 添加文本到向量存储中
     *
     * @param texts     要添加的文本列表
     * @param metadatas 与每个文本关联的元数据列表，作为请求内容发送
     * @return 传入的文本列表
     */
    @Override
    public List<String> addTextsFull(List<String> texts, List<Map<String, Object>> metadatas) {
        Map<String, Object> bodys = new HashMap<>();
        // The function value database selects the insert operation; content is this batch's list
        // of metadata maps.
        bodys.put("function", "database");
        bodys.put("content", metadatas);
        CloseableHttpClient httpClient = HttpUtil.getHttpClient(false);
        // Passing true makes fastjson pretty-print the body.
        String requestBody = JSON.toJSONString(bodys, true);
        HttpPost httpPost = new HttpPost(this.storeConfig.getServerInfo().getUrl());
        httpPost.setHeader(new BasicHeader("Content-Type", "application/json"));
        httpPost.setEntity(new StringEntity(requestBody, ContentType.APPLICATION_JSON));

        String responseStr = HttpUtil.getResponseStr(httpClient, httpPost);
        // Only an empty or null reply counts as a failure; the reply content is not checked in any
        // other way.
        if (StringUtils.isEmpty(responseStr)) {
            throw new PanguDevSDKException("add text fail");
        }
        // The service returns no IDs, so the input texts are echoed back as the result.
        return texts;
    }

    /**
     * 根据相似度搜索文档
     *
     * @param query          查询字符串
     * @param topK           搜索结果中的最大文档数量
     * @param scoreThreshold 分数阈值，分数高于此阈值的文档会被移除
     * @return 包含相似文档的列表
     */
    @Override
    public List<Document> similaritySearch(String query, int topK, float scoreThreshold) {
        List<Document> searches = similaritySearchWithScore(query, topK);
        searches.removeIf(document -> document.getScore() > scoreThreshold);
        return searches;
    }

    private List<Document> similaritySearchWithScore(String query, Integer topK) {
        Map<String, Object> bodys = new HashMap<>();
        // The function value query selects the search operation, and content is the raw query
        // string.
        bodys.put("function", "query");
        bodys.put("content", query);
        CloseableHttpClient httpClient = HttpUtil.getHttpClient(false);
        String requestBody = JSON.toJSONString(bodys, true);
        HttpPost httpPost = new HttpPost(this.storeConfig.getServerInfo().getUrl());
        httpPost.setHeader(new BasicHeader("Content-Type", "application/json"));
        httpPost.setEntity(new StringEntity(requestBody, ContentType.APPLICATION_JSON));

        String responseStr = HttpUtil.getResponseStr(httpClient, httpPost);

        // The reply is read as a JSON array whose elements are shaped like ToolMeta.
        JSONArray jsonArray = JSONObject.parseArray(responseStr);
        List<Document> docs = new ArrayList<>();
        // An empty body parses to null and finds no tools.
        if (jsonArray == null) {
            return docs;
        }
        jsonArray.forEach(data -> {
            // Each element is serialized again and bound to ToolMeta. The resulting Document
            // carries only a source map with toolIds and toolDesc, and no page content or
            // metadata.
            ToolMeta meta = JSONObject.parseObject(JSONObject.toJSONString(data), ToolMeta.class);
            Map<String, Object> sources = new HashMap<>();
            sources.put("toolIds", meta.getToolIds());
            sources.put("toolDesc", meta.getToolDesc());
            docs.add(Document.builder().source(sources).build());
        });
        return docs;
    }

    /**
     * 删除索引
     *
     * @return 始终返回true
     */
    @Override
    protected boolean delIndex() {
        // Nothing is deleted remotely, so clear() on this store leaves the service's data
        // unchanged.
        return true;
    }

    /**
     * Tool record exchanged with the service, holding a description and the tool IDs it maps to.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ToolMeta {
        private List<String> toolIds;
        private String toolDesc;
    }
}
