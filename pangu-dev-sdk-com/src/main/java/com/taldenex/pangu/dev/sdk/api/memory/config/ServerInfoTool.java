/*
 * Supplies server settings for the memory tool by overriding getPrefix, which passes the fixed key
 * sdk.memory.tool to the parent's getPrefix(String).
 */
package com.taldenex.pangu.dev.sdk.api.memory.config;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * 服务器配置信息
 */

@SuperBuilder
@NoArgsConstructor
@EqualsAndHashCode
@ToString

public class ServerInfoTool extends ServerInfo {
    /**
     * 获取工具配置前缀
     *
     * @return 工具前缀
     */
    @Override
    public String getPrefix() {
        return super.getPrefix("sdk.memory.tool");
    }
}
