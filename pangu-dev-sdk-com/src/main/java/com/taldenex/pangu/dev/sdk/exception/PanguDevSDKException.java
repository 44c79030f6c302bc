/*
 * Unchecked exception for SDK failures; PromptTemplate, SecurityUtil and CSSVectorStore wrap
 * checked IO, template and digest errors in it with the cause kept.
 */
package com.taldenex.pangu.dev.sdk.exception;

/**
 * SDK运行时异常
 */
public class PanguDevSDKException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public PanguDevSDKException(String message) {
        super(message);
    }

    public PanguDevSDKException(Throwable cause) {
        super(cause);
    }

    public PanguDevSDKException(String message, Throwable cause) {
        super(message, cause);
    }
}
