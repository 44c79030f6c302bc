package com.taldenex.pangu.dev.sdk.utilities;

import com.taldenex.pangu.dev.sdk.api.memory.bo.Document;

import java.util.List;

/**
 * 联网搜索
 */
public interface WebSearch {
    /**
     * 根据输入query进行联网搜索
     *
     * @param query 查询问句
     * @param topK  召回文档数量
     * @return 每个网页一个文档
     */
    List<Document> query(String query, int topK);
}
