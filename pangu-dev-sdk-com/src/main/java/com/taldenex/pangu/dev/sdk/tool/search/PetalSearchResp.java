/*
 * Search service response: web pages, each with title, url, content, summary, authority score and
 * category; WebSearchResult names these summary, score, category.
 */
package com.taldenex.pangu.dev.sdk.tool.search;

import java.util.List;

import lombok.Data;

/**
 * Petal搜索服务的响应体
 */
@Data
public class PetalSearchResp {
    private List<WebPage> webPages;

    @Data
    public static class WebPage {
        private String title;

        private String url;

        private String content;

        /**
         * 摘要
         */
        private String desc;

        /**
         * 权威性得分
         */
        private Double authorityScore;

        /**
         * 站点分类
         */
        private String siteCategory;
    }
}
