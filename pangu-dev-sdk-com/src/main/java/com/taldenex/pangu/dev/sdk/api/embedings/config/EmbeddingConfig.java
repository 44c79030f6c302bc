/*
 * Groups what an embedding client needs: the service URL plus HTTP, IAM and OpenAI-style settings.
 * Only the URL falls back to configuration here, and the three nested configs start as empty
 * builders whose getters resolve their own keys.
 */
package com.taldenex.pangu.dev.sdk.api.embedings.config;

import com.taldenex.pangu.dev.sdk.api.config.HTTPConfig;
import com.taldenex.pangu.dev.sdk.api.config.IAMConfig;
import com.taldenex.pangu.dev.sdk.api.llms.config.OpenAIConfig;
import com.taldenex.pangu.dev.sdk.utils.ConfigLoadUtil;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 向量化服务配置，未设置的服务地址读取 sdk.embedding.url
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EmbeddingConfig {
    private String url;

    @Builder.Default
    private HTTPConfig httpConfig = HTTPConfig.builder().build();

    @Builder.Default
    private IAMConfig iamConfig = IAMConfig.builder().build();

    /**
     * Built empty by default, so its getters can be called without a null check.
     */
    @Builder.Default
    private OpenAIConfig openAIConfig = OpenAIConfig.builder().build();

    public String getUrl() {
        return ConfigLoadUtil.getStringConf(url, "sdk.embedding.url");
    }
}
