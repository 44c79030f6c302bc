/*
 * Describes one document-splitting call: the service address, the file to split, the split mode
 * and the HTTP and IAM settings to use. The address and the mode fall back to configuration when
 * they are null, but filePath has no configuration fallback.
 */
package com.taldenex.pangu.dev.sdk.api.doc.splitter.config;

import com.taldenex.pangu.dev.sdk.api.config.HTTPConfig;
import com.taldenex.pangu.dev.sdk.api.config.IAMConfig;
import com.taldenex.pangu.dev.sdk.utils.ConfigLoadUtil;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 文档拆分配置，未设置的服务地址和拆分模式读取 sdk.doc.split.url、sdk.doc.split.mode
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SplitConfig {
    /**
     * 文档拆分服务地址
     */
    private String url;

    /**
     * 待拆分文件路径
     */
    private String filePath;

    /**
     * 拆分模式
     */
    private String mode;

    /**
     * Defaults to an empty HTTPConfig, whose own getters then read the proxy and wait settings
     * from configuration.
     */
    @Builder.Default
    private HTTPConfig httpConfig = HTTPConfig.builder().build();

    @Builder.Default
    private IAMConfig iamConfig = IAMConfig.builder().build();

    public String getUrl() {
        return ConfigLoadUtil.getStringConf(url, "sdk.doc.split.url");
    }

    public String getMode() {
        return ConfigLoadUtil.getStringConf(mode, "sdk.doc.split.mode");
    }
}
