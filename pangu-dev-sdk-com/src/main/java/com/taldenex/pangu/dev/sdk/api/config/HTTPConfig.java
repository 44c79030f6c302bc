/*
 * Holds HTTP settings for the SDK clients: a proxy switch, proxy address and credentials, and a
 * limit on how long to wait for streaming. Only the proxy switch and the wait limit have getters
 * that fall back to configuration, and the other three fields return exactly what was set.
 */
package com.taldenex.pangu.dev.sdk.api.config;

import com.taldenex.pangu.dev.sdk.utils.ConfigLoadUtil;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * HTTP配置，未设置的代理地址、用户和密码由 HttpUtil 从 sdk.proxy.* 配置读取
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class HTTPConfig {
    /**
     * 是否使用代理，未设置时读取 sdk.proxy.enabled
     */
    private Boolean proxyEnabled;

    private String proxyUrl;

    private String proxyUser;

    /**
     * Left out of the Lombok toString, so the proxy password does not appear when this object is
     * printed.
     */
    @ToString.Exclude
    private String proxyPassword;

    /**
     * 流式请求最长等待秒数，未设置时读取 sdk.http.async.wait.seconds，仍为空则各客户端等待300秒
     */
    private Integer asyncHttpWaitSeconds;

    /**
     * A value set through the builder wins, and a null field defers to the sdk.proxy.enabled
     * lookup.
     */
    public Boolean getProxyEnabled() {
        return ConfigLoadUtil.getBooleanConf(proxyEnabled, "sdk.proxy.enabled");
    }

    public Integer getAsyncHttpWaitSeconds() {
        return ConfigLoadUtil.getIntConf(asyncHttpWaitSeconds, "sdk.http.async.wait.seconds");
    }
}
