/*
 * Lets Jackson read @AgentToolParam on a property: when the annotation is present, its required
 * flag and description decide the property's required marker and description; otherwise Jackson's
 * default handling applies.
 */
package com.taldenex.pangu.dev.sdk.template.schema;

import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.taldenex.pangu.dev.sdk.api.annotation.AgentToolParam;

/**
 * 自定义Jackson注解检测器
 * 用于支持 @AgentToolParam 注解的解析
 */
public class CustomJacksonAnnotationIntrospector extends JacksonAnnotationIntrospector {
    @Override
    public Boolean hasRequiredMarker(AnnotatedMember member) {
        AgentToolParam llmParam = member.getAnnotation(AgentToolParam.class);
        // The annotation's flag wins even when false, so other annotations cannot make such a
        // property required.
        if (llmParam != null) {
            return llmParam.required();
        }
        return super.hasRequiredMarker(member);
    }

    @Override
    public String findPropertyDescription(Annotated ann) {
        AgentToolParam llmParam = ann.getAnnotation(AgentToolParam.class);
        if (llmParam != null) {
            return llmParam.description();
        }
        return super.findPropertyDescription(ann);
    }
}
