/*
 * Runs web search over HTTP. It sends a GET with the query and result limit to the configured
 * server URL, parses the JSON body with fastjson and maps each returned web page to a
 * WebSearchResult. Any failure in building, sending or parsing the request is logged and yields
 * null rather than an exception. Credentials are added as headers only when a password is
 * configured.
 */
package com.taldenex.pangu.dev.sdk.tool.search;

import com.alibaba.fastjson.JSON;
import com.taldenex.pangu.dev.sdk.api.retriever.config.WebSearchConfig;
import com.taldenex.pangu.dev.sdk.utils.HttpUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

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
 * 基于Petal搜索服务的网络搜索
 * 配置中的用户和密码作为鉴权请求头发送
 **/
public class PetalSearch implements WebSearch {
    private static final Logger log = LoggerFactory.getLogger(PetalSearch.class);

    private final WebSearchConfig config;
    private final CloseableHttpClient httpClient;

    public PetalSearch(WebSearchConfig config) {
        this.config = config;
        // The HTTP client is built once per instance and reused by every search. Proxy use comes
        // from the config's HTTP settings.
        this.httpClient = HttpUtil.getHttpClient(this.config.getHttpConfig().getProxyEnabled());
    }

    public PetalSearch() {
        // Uses the config builder's default values.
        this.config = WebSearchConfig.builder().build();
        this.httpClient = HttpUtil.getHttpClient(this.config.getHttpConfig().getProxyEnabled());
    }

    @Override
    public List<WebSearchResult> search(String query, int topK) {
        PetalSearchResp resp = callPetalSearch(query, topK);
        if (resp == null) {
            return null;
        }
        // Page desc becomes summary, authority score becomes score and site category becomes
        // category. Title, url and content copy across.
        return resp.getWebPages().stream()
                .map(webPage -> WebSearchResult.builder()
                        .title(webPage.getTitle())
                        .url(webPage.getUrl())
                        .content(webPage.getContent())
                        .summary(webPage.getDesc())
                        .score(webPage.getAuthorityScore())
                        .category(webPage.getSiteCategory())
                        .build()
                ).collect(Collectors.toList());
    }

    private PetalSearchResp callPetalSearch(String query, int topK) {
        try {
            URIBuilder uriBuilder = new URIBuilder(this.config.getServerInfo().getUrl());
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("query", query));
            params.add(new BasicNameValuePair("limit", String.valueOf(topK)));
            // Replaces any query already in the configured URL. For example, query "weather" with
            // topK 5 gives ?query=weather&limit=5, with values URL-encoded.
            uriBuilder.setParameters(params);
            HttpGet httpGet = new HttpGet(uriBuilder.build());
            setAuth(httpGet);
            String resp = HttpUtil.getResponseStr(this.httpClient, httpGet);
            log.debug("petal search resp: {}", resp);
            return JSON.parseObject(resp, PetalSearchResp.class);
        } catch (Exception e) {
            log.error("call petal search error.", e);
            return null;
        }
    }

    private void setAuth(HttpRequestBase httpRequest) {
        // An empty password means no auth headers, even if a user is set. Otherwise the user and
        // password are sent in two headers.
        if (StringUtils.isEmpty(this.config.getServerInfo().getPassword())) {
            return;
        }
        httpRequest.setHeader(new BasicHeader("X-HW-ID", this.config.getServerInfo().getUser()));
        httpRequest.setHeader(new BasicHeader("X-HW-APPKEY", this.config.getServerInfo().getPassword()));
    }
}
