/*
 * Base class for tools whose input and output types come from the generic arguments of the
 * subclass. The constructor resolves both classes once by reflection. runFromJson then parses JSON
 * into the input class and calls the subclass's run, and the schema and function getters pass
 * those classes to ToolHelper. Whether the input type is simple decides if the JSON is read from
 * one named key or mapped as a whole object.
 */
package com.taldenex.pangu.dev.sdk.api.tool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taldenex.pangu.dev.sdk.tool.Tool;
import com.taldenex.pangu.dev.sdk.tool.ToolHelper;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * 输入输出类型由泛型参数确定的工具
 *
 * @param <INPUT>  输入类型
 * @param <OUTPUT> 输出类型
 */
public abstract class StaticTool<INPUT, OUTPUT> implements Tool {
    private final Class<?> inputClass;

    private final Class<?> outputClass;

    /**
     * Walks up the superclass chain until it reaches a parameterized type. For Outer extends
     * MyTool, where MyTool extends StaticTool<String, Integer>, it skips Outer's plain superclass
     * MyTool and stops at StaticTool<String, Integer>.
     */
    protected StaticTool() {
        // 沿继承链找到带泛型参数的父类，如 MyTool extends AnnotatedTool<String, Integer>
        Type type = getClass().getGenericSuperclass();
        while (!(type instanceof ParameterizedType)) {
            type = ((Class<?>) type).getGenericSuperclass();
        }
        // Takes the first two arguments of the nearest parameterized ancestor as input and output,
        // in that order.
        Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
        this.inputClass = ToolHelper.getClass(arguments[0]);
        this.outputClass = ToolHelper.getClass(arguments[1]);
    }

    /**
     * 执行工具
     *
     * @param input 输入
     * @return 输出
     */
    public abstract OUTPUT run(INPUT input);

    /**
     * 简单类型的输入从 arg 字段读取，其他类型由整个json转换
     */
    @Override
    @SuppressWarnings("unchecked")
    public Object runFromJson(String inputJson) {
        // For a simple input type such as String, only the value under
        // ToolHelper.DEFAULT_SINGLE_ARG is converted; otherwise the whole object is mapped onto
        // inputClass.
        JSONObject json = JSON.parseObject(inputJson);
        Object input = isSingleInput() ? json.getObject(ToolHelper.DEFAULT_SINGLE_ARG, inputClass)
            : json.toJavaObject(inputClass);
        // The unchecked cast relies on the constructor having taken inputClass from the INPUT
        // argument itself.
        return run((INPUT) input);
    }

    @Override
    public Class<?> getInputClass() {
        return inputClass;
    }

    @Override
    public Class<?> getOutputClass() {
        return outputClass;
    }

    /**
     * Decides which JSON layout runFromJson expects.
     */
    @Override
    public boolean isSingleInput() {
        return ToolHelper.isSimpleType(inputClass);
    }

    @Override
    public String getInputSchema() {
        return ToolHelper.getToolSchema(getInputDesc(), inputClass);
    }

    @Override
    public String getOutputSchema() {
        return ToolHelper.getToolSchema(getOutputDesc(), outputClass);
    }

    @Override
    public String getPanguFunction() {
        return ToolHelper.getToolBo(this).getPanguFunction();
    }
}
