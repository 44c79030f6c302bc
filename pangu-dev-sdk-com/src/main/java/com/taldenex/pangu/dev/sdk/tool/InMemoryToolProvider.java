/*
 * Keeps tools in a map keyed by tool id and answers retrieval results by looking up each retrieved
 * id.
 */
package com.taldenex.pangu.dev.sdk.tool;

import com.taldenex.pangu.dev.sdk.api.tool.ToolProvider;
import com.taldenex.pangu.dev.sdk.retriever.bo.RetrievedTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 内存版本的工具提供者
 *
 */
public class InMemoryToolProvider implements ToolProvider {
    private final Map<String, Tool> toolStore = new HashMap<>();

    @Override
    public List<Tool> provide(List<RetrievedTool> retrievedTools, String query) {
        List<Tool> tools = new ArrayList<>();
        retrievedTools.forEach(retrievedTool -> {
            if (toolStore.containsKey(retrievedTool.getToolId())) {
                tools.add(toolStore.get(retrievedTool.getToolId()));
            }
        });
        return tools;
    }
    /**
     * A tool whose id is already stored replaces the stored one.
     */
    public List<String> add(List<Tool> tools) {
        List<String> toolIds = new ArrayList<>();
        tools.forEach(tool -> {
            toolStore.put(tool.getToolId(), tool);
            toolIds.add(tool.getToolId());
        });
        return toolIds;
    }
    public void remove(List<String> toolIds) {
        toolIds.forEach(toolStore::remove);
    }
}
