/*
 * One web search hit as a builder-made value: title, url, page content, summary, authority score
 * and site category.
 */
package com.taldenex.pangu.dev.sdk.tool.search;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 网络搜索结果
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WebSearchResult {
    private String title;

    private String url;

    private String content;

    /**
     * 摘要
     */
    private String summary;

    /**
     * 权威性得分
     */
    private Double score;

    /**
     * 站点分类
     */
    private String category;
}
