/*
 * Same LLM settings as the parent, but endpoint lookups use the sdk.llm.gallery prefix instead of
 * the default one.
 */
package com.taldenex.pangu.dev.sdk.api.llms.config;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * Gallery模式的大模型配置，未设置的服务地址和模型版本读取 sdk.llm.gallery.* 配置
 */
@SuperBuilder
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class LLMConfigGallery extends LLMConfig {
    private static final String GALLERY_PREFIX = "sdk.llm.gallery";

    /**
     * Returns a fresh copy with the prefix replaced on each call, leaving the stored module config
     * unchanged; with no url set, getUrl on the copy reads sdk.llm.gallery.url.
     */
    @Override
    public LLMModuleConfig getLlmModuleConfig() {
        return super.getLlmModuleConfig().toBuilder().prefix(GALLERY_PREFIX).build();
    }
}
