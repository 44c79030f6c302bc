/*
 * Base for vector stores backed by an Elasticsearch-compatible CSS cluster. The constructor builds
 * one RestHighLevelClient from the configured server info, adding basic authentication only when a
 * user name is set. Subclasses send their own requests through the protected client and config.
 * indexExists asks the cluster whether the configured index is present and turns IO errors into
 * PanguDevSDKException.
 */
package com.taldenex.pangu.dev.sdk.vectorstore;

import com.taldenex.pangu.dev.sdk.api.memory.config.ServerInfo;
import com.taldenex.pangu.dev.sdk.api.memory.config.VectorStoreConfig;
import com.taldenex.pangu.dev.sdk.exception.PanguDevSDKException;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.GetIndexRequest;

/**
 * 基于CSS（ES）的向量数据库基类
 */
public abstract class CSSVectorStore extends VectorStore {
    protected RestHighLevelClient client;

    protected VectorStoreConfig vectorStoreConfig;

    /**
     * 基于CSS（ES）的向量数据库
     *
     * @param config 向量数据库配置
     */
    public CSSVectorStore(VectorStoreConfig config) {
        super(config);
        this.vectorStoreConfig = config;
        ServerInfo serverInfo = config.getServerInfo();
        RestClientBuilder builder = RestClient.builder(HttpHost.create(serverInfo.getUrl()));
        // 配置了用户时使用基本认证
        if (StringUtils.isNotEmpty(serverInfo.getUser())) {
            CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            // AuthScope.ANY matches any host and realm that challenges the client, so these
            // credentials answer every challenge.
            credentialsProvider.setCredentials(AuthScope.ANY,
                new UsernamePasswordCredentials(serverInfo.getUser(), serverInfo.getPassword()));
            builder.setHttpClientConfigCallback(
                httpClientBuilder -> httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider));
        }
        // The high-level client wraps the low-level builder and serves every request this store
        // and its subclasses make.
        this.client = new RestHighLevelClient(builder);
    }

    /**
     * 索引是否存在
     *
     * @return 索引存在时返回 true
     */
    protected boolean indexExists() {
        try {
            // The exists call returns false for a missing index rather than throwing; only
            // transport errors reach the catch.
            return client.indices().exists(new GetIndexRequest(vectorStoreConfig.getIndexName()),
                RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new PanguDevSDKException("check index failed", e);
        }
    }
}
