package com.taldenex.pangu.dev.sdk.api.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 工具输入输出参数的字段描述
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AgentToolParam {
    /**
     * 参数描述
     */
    String description();

    /**
     * 是否必填
     */
    boolean required() default true;
}
