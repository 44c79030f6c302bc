/*
 * Bundles the model endpoint, inference parameters, IAM, HTTP and OpenAI-style settings for one
 * model client. Each part starts as an empty built object, so callers can chain calls such as
 * getLlmParamConfig().getTemperature() without a null check unless someone sets a part to null.
 */
package com.taldenex.pangu.dev.sdk.api.llms.config;

import com.taldenex.pangu.dev.sdk.api.config.HTTPConfig;
import com.taldenex.pangu.dev.sdk.api.config.IAMConfig;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * 大模型配置，各子配置默认构建，不为null
 */
@Data
@SuperBuilder
@NoArgsConstructor
public class LLMConfig {
    /**
     * LLMConfigGallery overrides this getter to switch the configuration key prefix.
     */
    @Builder.Default
    private LLMModuleConfig llmModuleConfig = LLMModuleConfig.builder().build();

    @Builder.Default
    private LLMParamConfig llmParamConfig = LLMParamConfig.builder().build();

    @Builder.Default
    private IAMConfig iamConfig = IAMConfig.builder().build();

    @Builder.Default
    private HTTPConfig httpConfig = HTTPConfig.builder().build();

    @Builder.Default
    private OpenAIConfig openAIConfig = OpenAIConfig.builder().build();
}
