/*
 * Holds the base URL, key and proxy switch for OpenAI-style services, each falling back to an
 * sdk.openai.* key when unset.
 */
package com.taldenex.pangu.dev.sdk.api.llms.config;

import com.taldenex.pangu.dev.sdk.utils.ConfigLoadUtil;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * OpenAI接口风格服务的配置，未设置的值读取 sdk.openai.* 配置
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OpenAIConfig {
    private String openaiBaseUrl;

    /**
     * Left out of the Lombok toString, so the key does not show when the config is printed.
     */
    @ToString.Exclude
    private String openAiKey;

    private Boolean proxyEnabled;

    public String getOpenaiBaseUrl() {
        return ConfigLoadUtil.getStringConf(openaiBaseUrl, "sdk.openai.base.url");
    }

    public String getOpenAiKey() {
        return ConfigLoadUtil.getStringConf(openAiKey, "sdk.openai.key");
    }

    /**
     * Uses its own key, sdk.openai.proxy.enabled, which is separate from HTTPConfig's
     * sdk.proxy.enabled.
     */
    public Boolean getProxyEnabled() {
        return ConfigLoadUtil.getBooleanConf(proxyEnabled, "sdk.openai.proxy.enabled");
    }
}
