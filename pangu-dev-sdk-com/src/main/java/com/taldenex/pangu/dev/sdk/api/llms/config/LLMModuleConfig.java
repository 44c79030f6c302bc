/*
 * Names the model endpoint and version. When either is unset it is looked up under a configurable
 * key prefix, which lets one class serve several model families.
 */
package com.taldenex.pangu.dev.sdk.api.llms.config;

import com.taldenex.pangu.dev.sdk.utils.ConfigLoadUtil;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 大模型服务配置，未设置的值读取 {prefix}.url 和 {prefix}.module.version
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class LLMModuleConfig {
    /**
     * 服务地址
     */
    private String url;

    /**
     * 模型版本
     */
    private String moduleVersion;

    /**
     * 配置项前缀
     */
    @Builder.Default
    private String prefix = "sdk.llm.pangu";

    /**
     * Builds the key from the prefix, so the default "sdk.llm.pangu" gives "sdk.llm.pangu.url".
     */
    public String getUrl() {
        return ConfigLoadUtil.getStringConf(url, prefix + ".url");
    }

    /**
     * With the prefix "sdk.llm.gallery" this reads "sdk.llm.gallery.module.version".
     */
    public String getModuleVersion() {
        return ConfigLoadUtil.getStringConf(moduleVersion, prefix + ".module.version");
    }
}
