/*
 * An ObjectMapper changed only by using the introspector that reads @AgentToolParam flags and
 * descriptions.
 */
package com.taldenex.pangu.dev.sdk.template.schema;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 自定义Jackson ObjectMapper
 * 用于支持 @AgentToolParam 注解的解析
 */
public class CustomObjectMapper extends ObjectMapper {
    public CustomObjectMapper() {
        setAnnotationIntrospector(new CustomJacksonAnnotationIntrospector());
    }
}
