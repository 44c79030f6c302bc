/*
 * Checked exception for a configuration value that could not be decrypted, with a message and
 * optionally the underlying cause.
 */
package com.taldenex.pangu.dev.sdk.exception;

/**
 * 配置值解密失败异常
 */
public class DecryptFailedException extends Exception {
    private static final long serialVersionUID = 1L;

    public DecryptFailedException(String message) {
        super(message);
    }

    public DecryptFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
