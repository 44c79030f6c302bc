/*
 * Stores and searches documents in an Elasticsearch index whose inference fields do the semantic
 * matching, using the client and vectorStoreConfig inherited from CSSVectorStore. Inserts go
 * through bulkCreate, which indexes each text or metadata entry under a locally generated UUID and
 * then refreshes the index. Searches send a multi_match query over the index's inference fields
 * and drop hits below the score threshold; those fields are read from the index settings on first
 * use and cached in vectorFields. Clearing deletes every document with a match-all delete-by-query
 * and leaves the index itself in place.
 */
package com.taldenex.pangu.dev.sdk.vectorstore;

import com.alibaba.fastjson.JSON;
import com.taldenex.pangu.dev.sdk.api.memory.bo.Document;
import com.taldenex.pangu.dev.sdk.api.memory.config.VectorStoreConfig;
import com.taldenex.pangu.dev.sdk.exception.PanguDevSDKException;
import com.taldenex.pangu.dev.sdk.utils.SecurityUtil;
import com.taldenex.pangu.dev.sdk.vectorstore.bo.CssIndexSearchReq;
import com.taldenex.pangu.dev.sdk.vectorstore.bo.CssIndexSearchResp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.ElasticsearchStatusException;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.admin.indices.settings.get.GetSettingsRequest;
import org.elasticsearch.action.admin.indices.settings.get.GetSettingsResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.Response;
import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;

/**
 * 向量数据库CSSSemanticVectorStore 使用在ES开启语意检索场景的向量数据库
 */
@Slf4j
public class CSSSemanticVectorStore extends CSSVectorStore {
    /**
     * Filled by getVectorFields and reused by later searches. While it is empty, because the
     * settings have not been read yet or the read failed, the next search reads them again.
     */
    private List<String> vectorFields = new ArrayList<>();

    /**
     * 使用在 ES 开启语意检索场景的向量数据库
     *
     * @param config 向量数据库配置
     */
    public CSSSemanticVectorStore(VectorStoreConfig config) {
        super(config);
    }


    @Override
    protected List<String> addTextsFull(List<String> texts, List<Map<String, Object>> metadatas) {
        // VectorStore.addTexts has already split the input into batches bounded by bulkTokenSize,
        // so each call here becomes one bulk request.
        return bulkCreate(texts, metadatas);
    }

    /**
     * 批量添加代表问题-答案对场景
     *
     * @param qaTexts 待插入文本
     * @param weight  权重
     * @return 插入数据ID
     */
    @Override
    protected List<String> addQATextsFull(List<Map<String, String>> qaTexts, Map<String, Integer> weight) {
        List<String> texts = new ArrayList<>();
        // Each question-answer map is serialized to a JSON string and stored as plain text with no
        // metadata. For example, a map of q to a becomes the text {"q":"a"}.
        qaTexts.forEach(s -> texts.add(JSON.toJSONString(s)));
        return bulkCreate(texts, null);
    }

    /**
     * 批量插入数据
     *
     * @param texts    插入文本
     * @param metadata ES可增加过滤的标签
     * @return 返回插入数据的 ID
     */
    private List<String> bulkCreate(List<String> texts, List<Map<String, Object>> metadata) {
        // The index must already exist; a missing index raises PanguDevSDKException before any
        // request is built.
        if (!indexExists()) {
            throw new PanguDevSDKException("index is not exists. Indexes should be created first. ");
        }
        List<String> ids = new ArrayList<>();
        try {
            // The entry count comes from texts unless texts is null or empty, in which case it
            // comes from metadata. For example, no texts and three metadata maps give three
            // documents that hold only metadata fields.
            int dataSize = texts != null && texts.size() != 0 ? texts.size() : metadata.size();
            BulkRequest request = new BulkRequest();
            for (int index = 0; index < dataSize; ++index) {
                Map<String, Object> fields = new HashMap<>();
                // Null or empty texts are left out of the source, so the empty-string padding
                // added by VectorStore.addTexts stores only metadata.
                if (texts != null && index < texts.size() && StringUtils.isNotEmpty(texts.get(index))) {
                    fields.put(vectorStoreConfig.getTextKey(), texts.get(index));
                }
                if (metadata != null && index < metadata.size()) {
                    // Metadata is merged after the text, so a metadata key equal to the text key
                    // overwrites the text.
                    fields.putAll(metadata.get(index));
                }
                // 同步设置 id
                String id = SecurityUtil.getUUID();
                // IDs are generated here rather than by ES, so they are known before the bulk
                // response is read.
                request.add(new IndexRequest().index(vectorStoreConfig.getIndexName()).id(id).source(fields));
                ids.add(id);
            }
            BulkResponse bulkResponse = client.bulk(request, RequestOptions.DEFAULT);
            // Any item failure fails the whole call; items that did succeed stay in the index, and
            // their IDs are not returned.
            if (bulkResponse.hasFailures()) {
                throw new PanguDevSDKException("add text failed: " + bulkResponse.buildFailureMessage());
            }
            // create 操作后手动 refresh 使可以立即查询到新写入的文档
            RefreshRequest refreshReq = new RefreshRequest(vectorStoreConfig.getIndexName());
            client.indices().refresh(refreshReq, RequestOptions.DEFAULT);
        } catch (IOException ex) {
            log.error("add text failed");
            // I/O errors are logged and rethrown wrapped, so callers only ever see
            // PanguDevSDKException.
            throw new PanguDevSDKException("add text failed", ex);
        }
        return ids;
    }

    /**
     * 根据查询内容 query 搜索相似数据
     *
     * @param query          查询内容
     * @param topK           搜索结果数量
     * @param scoreThreshold 搜索结果阈值
     * @return 搜索结果
     */
    @Override
    public List<Document> similaritySearch(String query, int topK, float scoreThreshold) {
        // Elasticsearch returns at most topK hits and the threshold filter runs afterwards, so
        // fewer than topK documents may come back.
        List<Document> searches = similaritySearchWithScore(query, topK);
        log.debug("query = {}, search result = {}", query, searches);
        // Hits scoring exactly at the threshold are kept. For example, with a threshold of 0.2,
        // scores 0.5, 0.2 and 0.1 leave the first two.
        searches.removeIf(document -> document.getScore() < scoreThreshold);
        return searches;
    }

    /**
     * 根据查询内容 query 搜索相似数据
     *
     * @param query 查询内容
     * @param topK  搜索结果数量
     * @return 搜索结果
     */
    private List<Document> similaritySearchWithScore(String query, int topK) {
        // Must run before the query is built, so that the multi_match field list is populated.
        getVectorFields();
        List<Document> searches = new ArrayList<>();
        try {
            Request request = new Request("POST", this.vectorStoreConfig.getIndexName() + "/_search");

            // Builds a bool query whose must clause is a single multi_match of the query text
            // across all inference fields, with size set to topK.
            CssIndexSearchReq cssIndexSearchReq =
                    CssIndexSearchReq.builder().size(topK).query(CssIndexSearchReq.Query.builder().bool(
                            CssIndexSearchReq.Query.Bool.builder().must(CssIndexSearchReq.Query.Bool.Must
                                    .builder().multiMatch(CssIndexSearchReq.Query.Bool.Must.MultiMatch.builder().query(query)
                                            .fields(this.vectorFields).build()).build()).build()).build()).build();

            request.setEntity(new StringEntity(JSON.toJSONString(cssIndexSearchReq), ContentType.APPLICATION_JSON));
            Response response = client.getLowLevelClient().performRequest(request);
            CssIndexSearchResp resp =
                    JSON.parseObject(EntityUtils.toString(response.getEntity()), CssIndexSearchResp.class);
            for (CssIndexSearchResp.Hits.Hit hit : resp.getHits().getHits()) {
                // Each hit becomes a Document: page content comes from the configured text key,
                // metadata from the metadata key, and the whole _source is kept as source.
                Document doc = Document.builder().pageContent((String) hit.getSource().get(this.vectorStoreConfig
                        .getTextKey())).score(hit.getScore().floatValue()).metadata((Map<String, Object>) hit
                        .getSource().get(this.vectorStoreConfig.getMetadataKey())).source(hit.getSource()).build();
                searches.add(doc);
            }
        } catch (IOException | ElasticsearchStatusException e) {
            // Request and status errors are logged and swallowed, so a failed search returns
            // whatever hits were gathered before the error, usually an empty list.
            log.error("search data error: {}", e.getMessage());
        }
        return searches;
    }

    /**
     * 获取开启语意检索字段
     */
    private synchronized void getVectorFields() {
        // 已获取过字段信息
        if (vectorFields != null && vectorFields.size() != 0) {
            return;
        }
        // The method is synchronized so that two concurrent first searches do not both append the
        // fields and duplicate them.
        try {
            GetSettingsRequest request = new GetSettingsRequest().indices(this.vectorStoreConfig.getIndexName());
            GetSettingsResponse response = client.indices().getSettings(request, RequestOptions.DEFAULT);
            String inferenceField = response.getSetting(this.vectorStoreConfig.getIndexName(), "index.inference.field");
            // The setting is treated as a bracketed, comma-separated list of name:value pairs. For
            // example, "[title:m1, body:m2]" yields title and body.
            String[] inferenceFields = inferenceField.replaceAll("\\[", "").replaceAll("\\]",
                    "").split(",");
            for (String field : inferenceFields) {
                vectorFields.add(field.split(":")[0].trim());
            }
        } catch (IOException e) {
            // On failure vectorFields stays empty, and the search then sends a multi_match with no
            // fields.
            log.warn("get vector fields error, {}", e.getLocalizedMessage());
        }
    }

    /**
     * 清空索引中的文档，具体参考'deleteDoc'方法
     *
     * @return 索引不存在或删除了文档时返回 true
     */
    @Override
    protected boolean delIndex() {
        // A missing index counts as cleared and returns true. Otherwise the result is true only
        // when deleteDoc removed at least one document, so an already empty index or an error (-1)
        // gives false.
        if (!indexExists()) {
            return true;
        }
        // 同步删除索引内的所有文档
        return deleteDoc() > 0;
    }

    /**
     * 删除文档
     *
     * @return 删除文档数，-1 为执行异常
     */
    private long deleteDoc() {
        try {
            DeleteByQueryRequest request =
                    new DeleteByQueryRequest(this.vectorStoreConfig.getIndexName());
            request.setQuery(new MatchAllQueryBuilder());
            // Refreshes after the delete so that searches stop returning the removed documents at
            // once.
            request.setRefresh(true);
            BulkByScrollResponse response = client.deleteByQuery(request,RequestOptions.DEFAULT);
            return response.getStatus().getDeleted();
        } catch (IOException e) {
            log.error("delete document error. {}", e.getLocalizedMessage());
            // -1 reports an I/O failure to delIndex instead of throwing.
            return -1;
        }
    }
}
