/*
 * Keeps tools in a HashMap keyed by tool ID. add stores tools and returns their IDs, provide looks
 * IDs up in the map, and remove drops them.
 */
package com.taldenex.pangu.dev.sdk.tool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 内存工具Provider
 */
public class ToolProviderInMemory implements ToolProvider {
    private final Map<String, Tool> toolStore = new HashMap<>();

    /**
     * 进行工具提供
     *
     * @param toolIds 批量工具id
     * @return 工具列表
     */
    @Override
    public List<Tool> provide(List<String> toolIds) {
        List<Tool> tools = new ArrayList<>();
        toolIds.forEach(toolId -> {
            // Unknown IDs are skipped silently, so the result can be shorter than toolIds while
            // keeping the order of the IDs that were found.
            if (toolStore.containsKey(toolId)) {
                tools.add(toolStore.get(toolId));
            }
        });
        return tools;
    }

    /**
     * 添加工具
     *
     * @param tools 工具列表
     * @return 工具ID集合
     */
    public List<String> add(List<Tool> tools) {
        List<String> toolIds = new ArrayList<>();
        tools.forEach(tool -> {
            // A repeated ID replaces the stored tool, but it still appears in the returned list
            // once for each input tool.
            toolStore.put(tool.getToolId(), tool);
            toolIds.add(tool.getToolId());
        });
        return toolIds;
    }

    /**
     * 删除工具
     *
     * @param toolIds 删除工具ID集合
     */
    public void remove(List<String> toolIds) {
        toolIds.forEach(toolStore::remove);
    }
}
