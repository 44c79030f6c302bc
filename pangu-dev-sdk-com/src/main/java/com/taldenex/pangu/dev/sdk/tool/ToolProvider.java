package com.taldenex.pangu.dev.sdk.tool;

import java.util.List;

/**
 * 工具Provider
 */
public interface ToolProvider {
    /**
     * 提供工具
     *
     * @param toolIds 批量工具id
     * @return 工具列表
     */
    List<Tool> provide(List<String> toolIds);
}
