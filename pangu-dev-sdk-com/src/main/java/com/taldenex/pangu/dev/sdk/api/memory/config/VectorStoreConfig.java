/*
 * Configures a vector store: the server, the index name, the names of the text and metadata
 * fields, and a batch size. Each getter tries the field, then an sdk.memory.* key, and some add a
 * hard default so callers get a usable value with nothing configured.
 */
package com.taldenex.pangu.dev.sdk.api.memory.config;

import com.taldenex.pangu.dev.sdk.utils.ConfigLoadUtil;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * 向量数据库配置，未设置的值读取 sdk.memory.* 配置
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class VectorStoreConfig {
    /**
     * Used when neither the field nor sdk.memory.bulk.token.size yields a value.
     */
    private static final int DEFAULT_BULK_TOKEN_SIZE = 10000;

    /**
     * 一次批量写入的文本总长度上限
     */
    private Integer bulkTokenSize;

    /**
     * 服务器信息
     */
    @Builder.Default
    private ServerInfo serverInfo = ServerInfo.builder().build();

    /**
     * 索引名
     */
    private String indexName;

    /**
     * 文本字段名
     */
    private String textKey;

    /**
     * 元数据字段名
     */
    private String metadataKey;

    /**
     * Resolves the field first, then configuration, then 10000, and returns a primitive so callers
     * never see null.
     */
    public int getBulkTokenSize() {
        Integer size = ConfigLoadUtil.getIntConf(bulkTokenSize, "sdk.memory.bulk.token.size");
        return size == null ? DEFAULT_BULK_TOKEN_SIZE : size;
    }

    public String getIndexName() {
        return ConfigLoadUtil.getStringConf(indexName, "sdk.memory.index.name");
    }

    /**
     * defaultString replaces only null, so an empty configured value stays "" instead of becoming
     * "text".
     */
    public String getTextKey() {
        return StringUtils.defaultString(ConfigLoadUtil.getStringConf(textKey, "sdk.memory.text.key"), "text");
    }

    public String getMetadataKey() {
        return StringUtils.defaultString(ConfigLoadUtil.getStringConf(metadataKey, "sdk.memory.metadata.key"),
            "metadata");
    }
}
