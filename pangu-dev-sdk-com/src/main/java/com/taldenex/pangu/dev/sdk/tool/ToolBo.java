/*
 * Tool as presented to the model, holding the Tool object, its id, description text, input and
 * output schema strings.
 */
package com.taldenex.pangu.dev.sdk.tool;

import lombok.Data;

/**
 * 提供给大模型的工具描述
 */
@Data
public class ToolBo {
    private Tool tool;

    /**
     * 工具ID
     */
    private String name;

    /**
     * 工具名称和原理
     */
    private String desc;

    private String inputSchema;

    private String outputSchema;

    /**
     * 盘古函数调用格式的json
     */
    private String panguFunction;
}
