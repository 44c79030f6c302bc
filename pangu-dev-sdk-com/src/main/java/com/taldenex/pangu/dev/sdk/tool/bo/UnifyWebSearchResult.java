/*
 * Holds a unified web search response: the evidence items found and the recent user query, as
 * parsed by fastjson.
 */
package com.taldenex.pangu.dev.sdk.tool.bo;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 统一web搜索结果
 */
@Setter
@Getter
@EqualsAndHashCode
@ToString
public class UnifyWebSearchResult {
    private List<Evidence> evidence;

    /**
     * fastjson maps the snake_case keys recent_user_query and publish_time onto these camelCase
     * fields.
     */
    @JSONField(name = "recent_user_query")
    private String recentUserQuery;

    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    public static class Evidence {
        private String category;

        @JSONField(name = "publish_time")
        private String publishTime;

        private String text;

        private String title;
    }
}
