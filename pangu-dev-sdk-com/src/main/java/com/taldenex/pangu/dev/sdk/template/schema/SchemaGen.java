/*
 * Builds a JSON schema for a Java type. Jackson, using the @AgentToolParam-aware mapper, walks the
 * type into a schema. The schema is written to JSON and re-parsed by fastjson into an
 * LLMJsonSchema. Per-property required markers are then folded, recursively, into each object's
 * list of required property names. A generation failure is logged and rethrown as
 * PanguDevSDKException.
 */
package com.taldenex.pangu.dev.sdk.template.schema;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.module.jsonSchema.JsonSchema;
import com.fasterxml.jackson.module.jsonSchema.factories.SchemaFactoryWrapper;
import com.fasterxml.jackson.module.jsonSchema.factories.VisitorContext;
import com.taldenex.pangu.dev.sdk.exception.PanguDevSDKException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * api schema构建
 */
public class SchemaGen {
    private static final Logger log = LoggerFactory.getLogger(SchemaGen.class);

    /**
     * 根据类信息解析生成json schema信息
     * @param type 待生成schema的类
     * @return 类的schema字符串
     */
    public static String genSchemaStr(Type type) {
        // Writes the normalized result of genSchema back out as a string with fastjson.
        return JSON.toJSONString(genSchema(type));
    }

    public static LLMJsonSchema genSchema(Type type) {
        CustomObjectMapper mapper = new CustomObjectMapper();
        SchemaFactoryWrapper visitor = new SchemaFactoryWrapper();
        // Returns the type's URN without recording the type as seen, so the visitor does not
        // replace a repeated type with a $ref and expands it in place.
        visitor.setVisitorContext(new VisitorContext() {
            @Override
            public String addSeenSchemaUri(JavaType seenSchema) {
                return javaTypeToUrn(seenSchema);
            }
        });

        String schemaStr;
        try {
            mapper.acceptJsonFormatVisitor(mapper.getTypeFactory().constructType(type), visitor);
            JsonSchema schema = visitor.finalSchema();
            schemaStr = mapper.writeValueAsString(schema);
        } catch (JsonProcessingException e) {
            log.error("can not gen schema for {}", type);
            throw new PanguDevSDKException(e);
        }
        LLMJsonSchema llmJsonSchema = JSON.parseObject(schemaStr, LLMJsonSchema.class);
        setRequired(llmJsonSchema);
        return llmJsonSchema;
    }

    /**
     * Recurses into items and additionalProperties first, since they may hold objects. Each
     * property whose required value is non-null has that value cleared and its key added to the
     * parent's list. For example, a (set) and b (null) give the parent [a]. Any schema with
     * properties ends with a list, possibly empty.
     */
    private static void setRequired(LLMJsonSchema schema) {
        if (schema == null) {
            return;
        }
        setRequired(schema.getItems());
        setRequired(schema.getAdditionalProperties());

        if (schema.getProperties() == null) {
            return;
        }
        List<String> required = new ArrayList<>();
        for (Map.Entry<String, LLMJsonSchema> schemaEntry : schema.getProperties().entrySet()) {
            LLMJsonSchema llmJsonSchema = schemaEntry.getValue();
            if (llmJsonSchema.getRequired() == null) {
                // An optional property still gets the list of its own required properties.
                setRequired(llmJsonSchema);
                continue;
            }
            llmJsonSchema.setRequired(null);
            required.add(schemaEntry.getKey());
            setRequired(llmJsonSchema);
        }
        schema.setRequired(required);
    }
}
