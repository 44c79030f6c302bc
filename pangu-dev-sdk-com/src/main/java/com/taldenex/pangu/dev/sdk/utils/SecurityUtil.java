/*
 * Static helpers for random ids and digest keys: getUUID returns a random UUID with its dashes
 * removed, giving 32 hex characters, and getUnionKey joins length-prefixed parts and hashes them
 * with SHA-256 into 64 lowercase hex characters.
 */
package com.taldenex.pangu.dev.sdk.utils;

import com.taldenex.pangu.dev.sdk.exception.PanguDevSDKException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * 安全相关工具类
 */
public class SecurityUtil {
    private SecurityUtil() {
    }

    /**
     * 生成UUID
     *
     * @return 不带"-"的UUID
     */
    public static String getUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 由多个部分生成联合key：各部分前加上其长度后做SHA-256摘要，不同的部分得到不同的key，且key中不含明文
     *
     * @param parts 组成部分
     * @return 联合key
     */
    public static String getUnionKey(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            // The length prefix keeps part boundaries: ("ab","c") becomes 2:ab1:c while ("a","bc")
            // becomes 1:a2:bc, so they hash differently; a null part gives -1:null, unlike the
            // text "null", which gives 4:null.
            builder.append(part == null ? -1 : part.length()).append(':').append(part);
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(builder.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new PanguDevSDKException("get union key failed", e);
        }
    }
}
