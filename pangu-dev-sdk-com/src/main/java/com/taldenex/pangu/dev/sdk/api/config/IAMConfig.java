/*
 * Carries two sets of IAM credentials, user/password/domain and AK/SK, along with a project name,
 * a preset token and a switch that turns IAM off. Each explicit getter returns the field when it
 * is set and otherwise asks ConfigLoadUtil for the matching sdk.iam.* key, so a builder value
 * takes precedence over configuration. The password, secret key and token are left out of the
 * Lombok toString.
 */
package com.taldenex.pangu.dev.sdk.api.config;

import com.taldenex.pangu.dev.sdk.utils.ConfigLoadUtil;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * IAM认证配置，未设置的值读取 sdk.iam.* 配置
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class IAMConfig {
    private String iamUrl;

    private String iamUser;

    @ToString.Exclude
    private String iamPwd;

    private String iamDomain;

    private String projectName;

    private String ak;

    @ToString.Exclude
    private String sk;

    /**
     * 预先获取的token，设置后直接使用
     */
    @ToString.Exclude
    private String xAuthToken;

    /**
     * 是否关闭IAM认证
     */
    private Boolean disabled;

    /**
     * 获取token时使用的HTTP配置
     */
    @Builder.Default
    private HTTPConfig httpConfig = HTTPConfig.builder().build();

    public String getIamUrl() {
        return ConfigLoadUtil.getStringConf(iamUrl, "sdk.iam.url");
    }

    public String getIamUser() {
        return ConfigLoadUtil.getStringConf(iamUser, "sdk.iam.user");
    }

    public String getIamPwd() {
        return ConfigLoadUtil.getStringConf(iamPwd, "sdk.iam.password");
    }

    public String getIamDomain() {
        return ConfigLoadUtil.getStringConf(iamDomain, "sdk.iam.domain");
    }

    public String getProjectName() {
        return ConfigLoadUtil.getStringConf(projectName, "sdk.iam.project");
    }

    public String getAk() {
        return ConfigLoadUtil.getStringConf(ak, "sdk.iam.ak");
    }

    public String getSk() {
        return ConfigLoadUtil.getStringConf(sk, "sdk.iam.sk");
    }

    /**
     * Reads sdk.iam.x-auth-token when no token was set, so a token can also come from
     * configuration alone.
     */
    public String getXAuthToken() {
        return ConfigLoadUtil.getStringConf(xAuthToken, "sdk.iam.x-auth-token");
    }

    /**
     * Returns a primitive, so the Boolean from getBooleanConf is unboxed here.
     */
    public boolean isDisabled() {
        return ConfigLoadUtil.getBooleanConf(disabled, "sdk.iam.disabled");
    }
}
