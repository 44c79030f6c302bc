/*
 * Base for tools whose id, name, principle and input and output descriptions come from an
 * AgentTool annotation on the concrete subclass. The constructor reads that annotation once by
 * reflection, and each getter returns the matching attribute.
 */
package com.taldenex.pangu.dev.sdk.api.tool;

import com.taldenex.pangu.dev.sdk.api.annotation.AgentTool;
import com.taldenex.pangu.dev.sdk.exception.PanguDevSDKException;

public abstract class AnnotatedTool<INPUT, OUTPUT> extends StaticTool<INPUT, OUTPUT> {
    final AgentTool annotation;

    public AnnotatedTool() {
        Class<? extends AnnotatedTool> clazz = getClass();
        AgentTool annotation = clazz.getAnnotation(AgentTool.class);
        // getClass() is the runtime subclass, so a subclass without AgentTool fails at
        // construction, before any getter can run.
        if (annotation == null) {
            throw new PanguDevSDKException("the AnnotatedTool must annotated by AgentTool");
        }
        this.annotation = annotation;
    }

    @Override
    public String getToolId() {
        return annotation.toolId();
    }

    @Override
    public String getToolName() {
        return annotation.toolName();
    }

    @Override
    public String getToolPrinciple() {
        return annotation.toolPrinciple();
    }

    @Override
    public String getInputDesc() {
        return annotation.inputDesc();
    }

    @Override
    public String getOutputDesc() {
        return annotation.outPutDesc();
    }
}
