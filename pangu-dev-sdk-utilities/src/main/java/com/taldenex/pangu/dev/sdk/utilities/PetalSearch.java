/*
 * Runs a web search against a configured HTTP endpoint and turns the JSON reply into documents.
 * query calls search, which builds a GET URL with query and limit parameters, adds ID and key
 * headers when a password is set, and parses the reply into PetalSearchResp. query then wraps each
 * web page as a Document.
 */
package com.taldenex.pangu.dev.sdk.utilities;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taldenex.pangu.dev.sdk.api.memory.bo.Document;
import com.taldenex.pangu.dev.sdk.api.retriever.config.WebSearchConfig;
import com.taldenex.pangu.dev.sdk.tool.search.PetalSearchResp;
import com.taldenex.pangu.dev.sdk.utils.HttpUtil;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于华为云搜索服务的华为花瓣开发者联网搜索实现
 */
public class PetalSearch implements WebSearch {
    private static final Logger log = LoggerFactory.getLogger(PetalSearch.class);
    /**
     * Supplies the proxy flag, server URL and credentials that each search reads.
     */
    private WebSearchConfig config;

    /**
     * 构造方式
     *
     * @param config 联网配置
     */
    public PetalSearch(WebSearchConfig config) {
        this.config = config;
    }

    @Override
    public List<Document> query(String query, int topK) {
        PetalSearchResp resp = search(query, topK);
        // A null response, as search returns for a malformed server URL, is passed on as null
        // rather than as an empty list.
        if (resp == null) {
            return null;
        }
        List<Document> docs = new ArrayList<>();
        resp.getWebPages().forEach(webPage -> docs.add(Document.builder()
                .pageContent(webPage.getContent())
                .source(JSONObject.parseObject(JSON.toJSONString(webPage)))
                .build()));
        return docs;
    }

    /**
     * 执行联网搜索功能
     *
     * @param query 查询问句
     * @param topK  召回文档数量
     */
    public PetalSearchResp search(String query, int topK) {
        CloseableHttpClient httpClient = HttpUtil.getHttpClient(config.getHttpConfig().getProxyEnabled());
        try {
            URIBuilder uriBuilder = new URIBuilder(config.getServerInfo().getUrl());
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("query", query));
            params.add(new BasicNameValuePair("limit", String.valueOf(topK)));
            // setParameters replaces any query string already in the configured URL; for query
            // "cat" and topK 5 the URL ends in ?query=cat&limit=5.
            uriBuilder.setParameters(params);
            HttpGet httpGet = new HttpGet(uriBuilder.build());
            this.setAuth(httpGet);
            String resp = HttpUtil.getResponseStr(httpClient, httpGet);
            return JSON.parseObject(resp, PetalSearchResp.class);
        } catch (URISyntaxException e) {
            log.error("css petal search url error.");
            return null;
        }
    }

    private void setAuth(HttpRequestBase httpRequest) {
        // Both headers are added only when a password is set; with an empty password the request
        // goes out without them, whatever the user value.
        if (StringUtils.isEmpty(config.getServerInfo().getPassword())) {
            return;
        }
        httpRequest.setHeader(new BasicHeader("X-HW-ID", config.getServerInfo().getUser()));
        httpRequest.setHeader(new BasicHeader("X-HW-APPKEY", config.getServerInfo().getPassword()));
    }
}
