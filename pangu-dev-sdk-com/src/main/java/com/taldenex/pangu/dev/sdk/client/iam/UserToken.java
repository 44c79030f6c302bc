/*
 * Holds an IAM token, with the header value in subjectToken and the body's token details in
 * iamTokenInfo, and decides when the token should be treated as expired.
 */
package com.taldenex.pangu.dev.sdk.client.iam;

import com.alibaba.fastjson.annotation.JSONField;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Optional;

import lombok.Data;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@Data
public class UserToken {
    private static final int DELAY_SECONDS = 30;

    /**
     * Left out of the Lombok-generated toString, so the token string does not appear there.
     */
    @ToString.Exclude
    private String subjectToken;

    @JSONField(name = "token")
    private IAMTokenInfo iamTokenInfo;

    /**
     * 判断是否过期（提前DELAY_SECONDS秒视为过期）
     * @return 是否过期
     */
    public boolean isExpired() {
        if (iamTokenInfo == null || StringUtils.isEmpty(iamTokenInfo.getExpiresTime())) {
            return true;
        }

        // Expects six fraction digits and an offset such as Z; any other layout fails to parse and
        // counts as expired.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSXXX");
        LocalDateTime expireDateTime;
        try {
            // LocalDateTime keeps the wall-clock fields and drops the offset, and the result is
            // compared with the current UTC time.
            expireDateTime = LocalDateTime.parse(iamTokenInfo.getExpiresTime(), formatter);
        } catch (DateTimeParseException e) {
            return true;
        }

        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        // A token with 20 seconds left expires before now plus 30 seconds, so it is already
        // treated as expired.
        return Optional.ofNullable(expireDateTime)
            .map(value -> value.isBefore(now.plusSeconds(DELAY_SECONDS)))
            .orElse(Boolean.FALSE);
    }

    public UserToken() {
    }

    public UserToken(String subjectToken, IAMTokenInfo iamTokenInfo) {
        this.subjectToken = subjectToken;
        this.iamTokenInfo = iamTokenInfo;
    }

}
