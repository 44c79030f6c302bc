/*
 * Tool description in Pangu function-call form: name, description, principle, and free-form
 * arguments and results.
 */
package com.taldenex.pangu.dev.sdk.tool;

import lombok.Data;

/**
 * 盘古函数调用格式的工具描述
 */
@Data
public class PanguToolBo {
    private String name;

    private String description;

    private String principle;

    private Object arguments;

    private Object results;
}
