/*
 * Adds a JDBC driver and a pool size to the server settings and swaps the default key prefix to
 * sdk.memory.sql. As a result, every inherited getter reads SQL keys unless a prefix has been set.
 */
package com.taldenex.pangu.dev.sdk.api.memory.config;

import com.taldenex.pangu.dev.sdk.utils.ConfigLoadUtil;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * 数据库配置信息，url 为 JDBC 地址，未设置的值读取 sdk.memory.sql.* 配置
 */
@SuperBuilder
@NoArgsConstructor
@Setter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class ServerInfoSql extends ServerInfo {
    /**
     * JDBC驱动类名，未设置时由JDBC地址决定
     */
    private String jdbcDriver;

    /**
     * 连接池大小
     */
    private Integer poolSize;

    /**
     * The key follows the prefix, so by default this is sdk.memory.sql.jdbc.driver.
     */
    public String getJdbcDriver() {
        return ConfigLoadUtil.getStringConf(jdbcDriver, getPrefix() + ".jdbc.driver");
    }

    public Integer getPoolSize() {
        return ConfigLoadUtil.getIntConf(poolSize, getPrefix() + ".pool.size");
    }

    /**
     * An explicitly set prefix still wins, because the parent uses the default only when the
     * prefix is null or empty.
     */
    @Override
    public String getPrefix() {
        return super.getPrefix("sdk.memory.sql");
    }
}
