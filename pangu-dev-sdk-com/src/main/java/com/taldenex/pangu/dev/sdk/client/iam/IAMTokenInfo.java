package com.taldenex.pangu.dev.sdk.client.iam;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

/**
 * IAM token 信息
 */
@Data
public class IAMTokenInfo {
    /**
     * 过期时间，格式如 2026-12-17T12:00:00.000000Z
     */
    @JSONField(name = "expires_at")
    private String expiresTime;
}
