/*
 * JSON schema tree given to the model: each node has a type and description, with child schemas
 * for object properties, array items and map values.
 */
package com.taldenex.pangu.dev.sdk.template.schema;

import java.util.Map;

import lombok.Data;

/**
 * 提供给大模型的json schema，字段名与 Jackson 生成的 schema 一致
 */
@Data
public class LLMJsonSchema {
    private String type;

    private String description;

    private Map<String, LLMJsonSchema> properties;

    private LLMJsonSchema items;

    private LLMJsonSchema additionalProperties;

    /**
     * 读取时为属性自身的必填标记，SchemaGen.setRequired 之后为父级的必填属性名列表
     */
    private Object required;
}
