package com.taldenex.pangu.dev.sdk.vectorstore;

/**
 * 检索类型
 */
public enum SearchType {
    /**
     * 相似检索
     */
    SIMILARITY,

    /**
     * 带得分的相似检索
     */
    SIMILARITY_SCORE,

    /**
     * 最大边际相关性检索
     */
    MMR
}
