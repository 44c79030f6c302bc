package com.taldenex.pangu.dev.sdk.api.tool;

import com.taldenex.pangu.dev.sdk.retriever.bo.RetrievedTool;
import com.taldenex.pangu.dev.sdk.tool.Tool;

import java.util.List;

/**
 * 根据检索结果提供工具
 */
public interface ToolProvider {
    /**
     * 提供工具
     *
     * @param retrievedTools 检索到的工具
     * @param query          用户输入
     * @return 工具列表
     */
    List<Tool> provide(List<RetrievedTool> retrievedTools, String query);
}
