/*
 * Renders FreeMarker prompt templates. The constructor parses the text once into a Template bound
 * to one shared static Configuration, and format fills it either from a map or from KV pairs. Both
 * parse and render failures come back as PanguDevSDKException with the cause attached.
 */
package com.taldenex.pangu.dev.sdk.template;

import com.taldenex.pangu.dev.sdk.exception.PanguDevSDKException;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * 提示词模板，使用 FreeMarker 语法，如 ${question}、<#list documents as doc>${doc.pageContent}</#list>
 */
public class PromptTemplate {
    private static final Configuration CONFIGURATION = new Configuration(Configuration.VERSION_2_3_33);

    static {
        // Rethrowing makes a missing variable or other render error reach format as a
        // TemplateException instead of leaving error text in the prompt.
        CONFIGURATION.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
        CONFIGURATION.setLogTemplateExceptions(false);
        // The computer format writes numbers without grouping, so 12345 renders as 12345, not
        // 12,345.
        CONFIGURATION.setNumberFormat("computer");
    }

    private final Template template;

    public PromptTemplate(String template) {
        try {
            this.template = new Template("prompt", template, CONFIGURATION);
        } catch (IOException e) {
            throw new PanguDevSDKException("prompt template error: " + e.getMessage(), e);
        }
    }

    /**
     * 渲染提示词
     *
     * @param inputs 模板输入
     * @return 提示词
     */
    public String format(Map<String, Object> inputs) {
        StringWriter writer = new StringWriter();
        try {
            template.process(inputs, writer);
        } catch (TemplateException | IOException e) {
            throw new PanguDevSDKException("prompt format error: " + e.getMessage(), e);
        }
        return writer.toString();
    }

    /**
     * 渲染提示词
     *
     * @param kvs 模板输入
     * @return 提示词
     */
    public String format(KV... kvs) {
        Map<String, Object> inputs = new HashMap<>();
        // A repeated key overwrites the earlier value; no pairs give an empty model.
        for (KV kv : kvs) {
            inputs.put(kv.getKey(), kv.getValue());
        }
        return format(inputs);
    }
}
