package com.taldenex.pangu.dev.sdk.tool;

import com.taldenex.pangu.dev.sdk.api.annotation.Beta;

/**
 * 工具接口
 */
@Beta
public interface Tool {
    /**
     * 执行工具
     *
     * @param inputJson 输入json
     * @return 执行结果
     */
    Object runFromJson(String inputJson);

    /**
     * 获取工具 ID
     *
     * @return toolId
     */
    String getToolId();

    /**
     * 获取工具名称
     *
     * @return 工具名称
     */
    String getToolName();

    /**
     * 获取工具原理描述
     *
     * @return 工具原理描述
     */
    String getToolPrinciple();

    /**
     * 获取工具描述
     *
     * @return 工具描述
     */
    String getInputDesc();

    /**
     * 获取工具描述
     *
     * @return 工具描述
     */
    String getOutputDesc();

    /**
     * 是否是单参数
     */
    boolean isSingleInput();

    /**
     * 获取输入参数schema
     *
     * @return 输入参数 schema
     */
    String getInputSchema();

    /**
     * 获取输出参数schema
     *
     * @return 输出参数 schema
     */
    String getOutputSchema();

    /**
     * 获取函数调用格式
     *
     * @return 函数调用格式
     */
    String getPanguFunction();

    /**
     * 获取输入参数类型
     *
     * @return 输入参数类型
     */
    Class<?> getInputClass();

    /**
     * 获取输出参数类型
     *
     * @return 输出参数类型
     */
    Class<?> getOutputClass();
}
