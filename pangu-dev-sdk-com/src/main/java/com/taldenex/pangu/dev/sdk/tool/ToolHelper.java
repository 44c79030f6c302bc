/*
 * Turns a Tool into a ToolBo that describes the tool twice: as prompt-template text schemas for
 * input and output, and as a JSON string in the PanguToolBo shape. Both descriptions branch the
 * same way on the input or output class. Simple, collection, array and map classes are described
 * as one typed value. Any other class gets either a generated JSON schema or a map of its fields.
 * getToolBo is the entry point that gathers both.
 */
package com.taldenex.pangu.dev.sdk.tool;

import com.alibaba.fastjson.JSON;
import com.taldenex.pangu.dev.sdk.api.annotation.AgentToolParam;
import com.taldenex.pangu.dev.sdk.template.KV;
import com.taldenex.pangu.dev.sdk.template.PromptTemplate;
import com.taldenex.pangu.dev.sdk.template.schema.SchemaGen;
import com.taldenex.pangu.dev.sdk.utils.PromptRepoUtil;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Function Call Helper
 */
public class ToolHelper {
    private static final Logger log = LoggerFactory.getLogger(ToolHelper.class);

    public static final String DEFAULT_SINGLE_ARG = "arg";

    public static final String MARK_PLUGIN = "plugins|";

    /**
     * Tool info
     *
     * @param tool the tool
     * @return toolBo
     */
    public static ToolBo getToolBo(Tool tool) {
        ToolBo toolBo = new ToolBo();
        toolBo.setTool(tool);
        toolBo.setName(tool.getToolId());
        // The name and principle are joined by a comma, so name "Search" with principle "looks up
        // pages" gives "Search, looks up pages".
        toolBo.setDesc(tool.getToolName() + ", " + tool.getToolPrinciple());
        toolBo.setInputSchema(getToolSchema(tool.getInputDesc(), tool.getInputClass()));
        toolBo.setOutputSchema(getToolSchema(tool.getOutputDesc(), tool.getOutputClass()));
        toolBo.setPanguFunction(getPanguTool(tool));
        return toolBo;
    }

    /**
     * A parameterized type such as List<String> yields its raw class List; any other Type is cast
     * directly, so a wildcard or type variable would throw ClassCastException.
     */
    public static Class<?> getClass(Type type) {
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        return (Class<?>) type;
    }

    public static String getToolSchema(String desc, Class<?> aClass) {
        if (isSimpleType(aClass) || isArrayType(aClass) || isMapType(aClass)) {
            return new PromptTemplate(PromptRepoUtil.getCustomPrompt("agent/tool_simple_schema.pt"))
                    .format(KV.of("desc", desc), KV.of("type", aClass.getSimpleName()));
        } else {
            return new PromptTemplate(PromptRepoUtil.getCustomPrompt("agent/tool_json_schema.pt"))
                    .format(KV.of("desc", desc), KV.of("schema", SchemaGen.genSchemaStr(aClass)));
        }
    }

    /**
     * To PanguTool schema
     *
     * @param tool the tool
     * @return Agent Schema
     */
    private static String getPanguTool(Tool tool) {
        PanguToolBo panguToolBo = new PanguToolBo();
        // The tool id gets the plugin prefix, so toolId "weather" becomes "plugins|weather".
        panguToolBo.setName(MARK_PLUGIN + tool.getToolId());
        panguToolBo.setDescription(tool.getToolName());
        panguToolBo.setPrinciple(tool.getToolPrinciple());
        panguToolBo.setArguments(getPanguToolSchema(tool.getInputDesc(), tool.getInputClass()));
        panguToolBo.setResults(getPanguToolSchema(tool.getOutputDesc(), tool.getOutputClass()));
        return JSON.toJSONString(panguToolBo);
    }

    private static Object getPanguToolSchema(String desc, Class<?> aClass) {
        Map<String, String> arguments = new HashMap<>();
        // Simple, collection, array and map input or output becomes a single entry under "arg";
        // any other class is described field by field.
        if (isSimpleType(aClass) || isArrayType(aClass) || isMapType(aClass)) {
            // With desc "city" and a String class, the map holds arg -> "String: city".
            arguments.put("arg", getPanguToolFieldDesc(desc, aClass));
            return arguments;
        }

        // Only fields declared on this class are listed, not inherited ones. Every such field
        // needs AgentToolParam, because getAnnotation returns null otherwise and reading its
        // description fails.
        for (Field field : aClass.getDeclaredFields()) {
            arguments.put(field.getName(), getPanguToolFieldDesc(field.getAnnotation(AgentToolParam.class)
                .description(), field.getType()));
        }
        return arguments;
    }

    public static boolean isSimpleType(Class<?> aClass) {
        // Only boxed types count: int.class is not assignable to Number, and Character is not
        // listed, so these fall through to the structured branches.
        return Number.class.isAssignableFrom(aClass) || aClass == String.class || aClass == Boolean.class;
    }

    private static boolean isArrayType(Class<?> aClass) {
        // A Java array and any Collection implementation are both treated as a single list-like
        // value.
        return Collection.class.isAssignableFrom(aClass) || aClass.isArray();
    }

    private static boolean isMapType(Class<?> aClass) {
        return Map.class.isAssignableFrom(aClass);
    }

    private static String getPanguToolFieldDesc(String desc, Class<?> aClass) {
        // Produces "SimpleName: desc", for example Integer with "max results" gives "Integer: max
        // results".
        return String.format("%s: %s", aClass.getSimpleName(), desc);
    }
}
