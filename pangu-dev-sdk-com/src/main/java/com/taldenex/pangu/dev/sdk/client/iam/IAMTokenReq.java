/*
 * Request body for fetching an IAM token, built from nested objects that fastjson serializes into
 * JSON. With password login the body looks like
 * {"auth":{"identity":{"methods":["password"],"password":{"user":{"name":…,"password":…,"domain":{"name":…}}}},"scope":{"project":{"name":…}}}}.
 * With AK/SK, methods holds "hw_ak_sk" and the hw_ak_sk object carries the access and secret keys.
 */
package com.taldenex.pangu.dev.sdk.client.iam;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * IAM获取token的请求体：auth.identity 为用户名密码或AK/SK认证信息，auth.scope 为项目
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class IAMTokenReq {
    private Auth auth;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Auth {
        /**
         * The entries in methods name which of password or hwAkSk is filled in.
         */
        private Identity identity;

        /**
         * The project that the issued token is scoped to.
         */
        private Scope scope;

        @Data
        @Builder
        @NoArgsConstructor
        @AllArgsConstructor
        public static class Identity {
            /**
             * 认证方式：password 或 hw_ak_sk
             */
            private List<String> methods;

            private Password password;

            /**
             * Serialized under the key "hw_ak_sk" instead of the Java field name.
             */
            @JSONField(name = "hw_ak_sk")
            private HwAkSk hwAkSk;

            @Data
            @Builder
            @NoArgsConstructor
            @AllArgsConstructor
            public static class Password {
                private User user;

                @Data
                @Builder
                @NoArgsConstructor
                @AllArgsConstructor
                public static class User {
                    private String name;

                    /**
                     * Kept out of toString, so the login password is not printed.
                     */
                    @ToString.Exclude
                    private String password;

                    private Domain domain;

                    @Data
                    @Builder
                    @NoArgsConstructor
                    @AllArgsConstructor
                    public static class Domain {
                        private String name;
                    }
                }
            }

            @Data
            @Builder
            @NoArgsConstructor
            @AllArgsConstructor
            public static class HwAkSk {
                private Key access;

                /**
                 * Excluded from toString, so the secret key does not appear when the request is
                 * printed.
                 */
                @ToString.Exclude
                private Key secret;

                /**
                 * Wrapper that gives each key the {"key": value} form used for both the access key
                 * and the secret key.
                 */
                @Data
                @Builder
                @NoArgsConstructor
                @AllArgsConstructor
                public static class Key {
                    private String key;
                }
            }
        }

        @Data
        @Builder
        @NoArgsConstructor
        @AllArgsConstructor
        public static class Scope {
            private Project project;

            @Data
            @Builder
            @NoArgsConstructor
            @AllArgsConstructor
            public static class Project {
                private String name;
            }
        }
    }
}
