/*
 * Holds the address and credentials of a backing server. The getters return set values and
 * otherwise read "<prefix>.url", "<prefix>.user" and "<prefix>.password", taking the prefix from
 * getPrefix(). Subclasses override getPrefix() to change the default, and the inherited getters
 * pick that up through dynamic dispatch.
 */
package com.taldenex.pangu.dev.sdk.api.memory.config;

import com.taldenex.pangu.dev.sdk.utils.ConfigLoadUtil;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

import org.apache.commons.lang3.StringUtils;

/**
 * 服务器配置信息，未设置的地址、用户和密码读取 {前缀}.url、{前缀}.user、{前缀}.password 配置
 */
@SuperBuilder
@NoArgsConstructor
@Setter
@EqualsAndHashCode
@ToString
public class ServerInfo {
    /**
     * Default prefix used by a plain ServerInfo.
     */
    private static final String DEFAULT_PREFIX = "sdk.memory.css";

    private String url;

    private String user;

    @ToString.Exclude
    private String password;

    /**
     * 配置项前缀，未设置时使用各类型的默认前缀
     */
    private String prefix;

    /**
     * Calls the overridable getPrefix(), so in ServerInfoSql this reads sdk.memory.sql.url.
     */
    public String getUrl() {
        return ConfigLoadUtil.getStringConf(url, getPrefix() + ".url");
    }

    public String getUser() {
        return ConfigLoadUtil.getStringConf(user, getPrefix() + ".user");
    }

    public String getPassword() {
        return ConfigLoadUtil.getStringConf(password, getPrefix() + ".password");
    }

    /**
     * 获取配置前缀
     *
     * @return 配置前缀
     */
    public String getPrefix() {
        return getPrefix(DEFAULT_PREFIX);
    }

    /**
     * 获取配置前缀
     *
     * @param defaultPrefix 未设置前缀时使用的默认前缀
     * @return 配置前缀
     */
    public String getPrefix(String defaultPrefix) {
        // defaultIfEmpty treats both null and "" as unset: the prefix "sdk.websearch" is kept,
        // while "" becomes defaultPrefix.
        return StringUtils.defaultIfEmpty(prefix, defaultPrefix);
    }
}
