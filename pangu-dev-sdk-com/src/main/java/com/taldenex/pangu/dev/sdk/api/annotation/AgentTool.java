package com.taldenex.pangu.dev.sdk.api.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 工具声明，标注在 AnnotatedTool 的子类上
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AgentTool {
    /**
     * 工具ID
     */
    String toolId();

    /**
     * 工具名称
     */
    String toolName();

    /**
     * 工具原理描述
     */
    String toolPrinciple();

    /**
     * 输入描述
     */
    String inputDesc();

    /**
     * 输出描述
     */
    String outPutDesc();
}
