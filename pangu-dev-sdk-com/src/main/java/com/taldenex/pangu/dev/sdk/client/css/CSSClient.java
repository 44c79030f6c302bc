/*
 * HTTP client for two separately configured services. The embeddings service takes text queries as
 * JSON and returns vectors. The document service takes an uploaded file plus a mode, and a task is
 * then fetched by id from the same base URL. Each call builds a client through HttpUtil using its
 * config's proxy flag and adds an IAM token header unless IAM is disabled.
 */
package com.taldenex.pangu.dev.sdk.client.css;

import com.alibaba.fastjson.JSON;
import com.taldenex.pangu.dev.sdk.api.config.IAMConfig;
import com.taldenex.pangu.dev.sdk.api.doc.splitter.config.SplitConfig;
import com.taldenex.pangu.dev.sdk.api.embedings.config.EmbeddingConfig;
import com.taldenex.pangu.dev.sdk.client.css.doc.splitter.CSSDocResultResp;
import com.taldenex.pangu.dev.sdk.client.css.doc.splitter.CSSDocTaskIdResp;
import com.taldenex.pangu.dev.sdk.client.css.embedding.CSSEmbeddingQueryReq;
import com.taldenex.pangu.dev.sdk.client.css.embedding.CSSEmbeddingResp;
import com.taldenex.pangu.dev.sdk.client.iam.IAMClient;
import com.taldenex.pangu.dev.sdk.exception.PanguDevSDKException;
import com.taldenex.pangu.dev.sdk.utils.HttpUtil;

import java.io.File;
import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHeader;

@Slf4j
public class CSSClient {
    /**
     * Holds the URL, HTTP and IAM settings for embedding calls; splitConfig holds the same for the
     * document service.
     */
    private EmbeddingConfig embeddingConfig;
    private SplitConfig splitConfig;

    /**
     * Each config not passed in is created from its builder's defaults.
     */
    public CSSClient() {
        this(EmbeddingConfig.builder().build(), SplitConfig.builder().build());
    }

    public CSSClient(EmbeddingConfig embeddingConfig) {
        this(embeddingConfig, SplitConfig.builder().build());
    }

    public CSSClient(SplitConfig splitConfig) {
        this(EmbeddingConfig.builder().build(), splitConfig);
    }

    public CSSClient(EmbeddingConfig embeddingConfig, SplitConfig splitConfig) {
        this.embeddingConfig = embeddingConfig;
        this.splitConfig = splitConfig;
        // Copies each service's proxy flag into its IAM HTTP config, so token requests use the
        // same proxy setting as service calls; this changes the passed-in config objects.
        this.embeddingConfig.getIamConfig().getHttpConfig()
                .setProxyEnabled(this.embeddingConfig.getHttpConfig().getProxyEnabled());
        this.splitConfig.getIamConfig().getHttpConfig()
                .setProxyEnabled(this.splitConfig.getHttpConfig().getProxyEnabled());
    }

    /**
     * Unlike the single-string overload, this does not check for an empty list; only the embedding
     * vectors are returned.
     */
    public List<List<Float>> createEmbeddings (List<String> texts) {
        return createEmbeddings(CSSEmbeddingQueryReq.builder().query(texts).build()).getEmbedding();
    }

    public List<List<Float>> createEmbeddings (String query) {
        // A null or empty query is rejected before any request is made.
        if (StringUtils.isEmpty(query)) {
            log.error("Embedding query cannot be empty!");
            throw new PanguDevSDKException("Embedding query cannot be empty!");
        }
        return createEmbeddings(CSSEmbeddingQueryReq.builder().query(Collections.singletonList(query)).build()).getEmbedding();
    }

    public CSSEmbeddingResp createEmbeddings(CSSEmbeddingQueryReq req) {
        CloseableHttpClient httpClient = HttpUtil.getHttpClient(embeddingConfig.getHttpConfig().getProxyEnabled());
        String requestBody = JSON.toJSONString(req);
        // The full request body, including all query texts, is written to the log.
        log.info("request body : {}", requestBody);
        HttpPost httpPost = new HttpPost(embeddingConfig.getUrl());
        httpPost.setHeaders(getHeaders(embeddingConfig.getIamConfig()));
        httpPost.setEntity(new StringEntity(requestBody, ContentType.APPLICATION_JSON));
        String responseStr = HttpUtil.getResponseStr(httpClient, httpPost);
        // The body returned by HttpUtil is parsed as is; no status check is made here.
        return JSON.parseObject(responseStr, CSSEmbeddingResp.class);
    }

    public CSSDocTaskIdResp submitTask() {
        CloseableHttpClient httpClient = HttpUtil.getHttpClient(splitConfig.getHttpConfig().getProxyEnabled());
        // The file is read from the configured path and sent as the "file" part, with the mode as
        // a text part.
        HttpEntity entity = MultipartEntityBuilder.create()
                .addBinaryBody("file", new File(splitConfig.getFilePath()))
                .addTextBody("mode", splitConfig.getMode())
                .build();
        HttpPost httpRequest = new HttpPost(splitConfig.getUrl() + "/doc-search/files");
        httpRequest.setEntity(entity);
        // These headers have no Content-Type, so the multipart entity's own type and boundary are
        // sent.
        httpRequest.setHeaders(getDocTaskSearchHeaders(splitConfig.getIamConfig()));
        String responseStr = HttpUtil.getResponseStr(httpClient, httpRequest);
        return JSON.parseObject(responseStr, CSSDocTaskIdResp.class);
    }

    public CSSDocResultResp getTaskResult(String taskId) {
        CloseableHttpClient httpClient = HttpUtil.getHttpClient(splitConfig.getHttpConfig().getProxyEnabled());
        // The task id is appended to the path without any encoding.
        String uri = splitConfig.getUrl() + "/doc-search/tasks/" + taskId;
        HttpGet httpRequest = new HttpGet(uri);
        httpRequest.setHeaders(getDocTaskSearchHeaders(splitConfig.getIamConfig()));
        String responseStr = HttpUtil.getResponseStr(httpClient, httpRequest);
        return JSON.parseObject(responseStr, CSSDocResultResp.class);
    }

    private Header[] getHeaders(IAMConfig iamConfig){
        // With IAM disabled, only the JSON content type is sent and no token is requested.
        if (iamConfig.isDisabled()) {
            return new Header[]{new BasicHeader("Content-Type", "application/json")};
        }
        IAMClient iamClient = new IAMClient(iamConfig);
        // A token that is null or empty stops the call with an exception instead of sending the
        // request without authentication.
        String xAuthToken = iamClient.getTokenWithCache();
        if (StringUtils.isEmpty(xAuthToken)) {
            throw new PanguDevSDKException("Failed to get xAuthToken!");
        }
        return new Header[]{
                new BasicHeader("Content-Type", "application/json"),
                new BasicHeader("x-auth-token", xAuthToken)};
    }

    /**
     * Leaves out Content-Type so that it does not override the multipart type set by the entity.
     */
    private Header[] getDocTaskSearchHeaders(IAMConfig iamConfig){
        if (iamConfig.isDisabled()) {
            return new Header[0];
        }
        IAMClient iamClient = new IAMClient(iamConfig);
        String xAuthToken = iamClient.getTokenWithCache();
        if (StringUtils.isEmpty(xAuthToken)) {
            throw new PanguDevSDKException("Failed to get xAuthToken!");
        }
        return new Header[]{
                new BasicHeader("x-auth-token", xAuthToken)};
    }

}
