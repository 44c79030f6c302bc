package com.taldenex.pangu.dev.sdk.tool.search;

import java.util.List;

/**
 * 网络搜索
 */
public interface WebSearch {
    /**
     * 根据输入query进行网络搜索
     * @param query 用户输入
     * @param topK 返回个数
     * @return 搜索结果列表
     */
    List<WebSearchResult> search(String query, int topK);
}
