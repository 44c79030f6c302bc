/*
 * Settings for web search: HTTP options plus a ServerInfo preset to the sdk.websearch prefix.
 */
package com.taldenex.pangu.dev.sdk.api.retriever.config;

import com.taldenex.pangu.dev.sdk.api.config.HTTPConfig;
import com.taldenex.pangu.dev.sdk.api.memory.config.ServerInfo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 联网搜索配置，默认的服务器信息读取 sdk.websearch.url、sdk.websearch.user、sdk.websearch.password
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WebSearchConfig {
    @Builder.Default
    private HTTPConfig httpConfig = HTTPConfig.builder().build();

    /**
     * The prefix makes the default server read sdk.websearch.url, .user and .password. A
     * replacement ServerInfo without a prefix would read sdk.memory.css.* instead.
     */
    @Builder.Default
    private ServerInfo serverInfo = ServerInfo.builder().prefix("sdk.websearch").build();
}
