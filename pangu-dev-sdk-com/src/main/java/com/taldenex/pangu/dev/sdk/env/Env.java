package com.taldenex.pangu.dev.sdk.env;

import java.util.Locale;
import java.util.Optional;

/**
 * 环境变量读取
 */
public class Env {
    private Env() {
    }

    /**
     * 读取配置项对应的环境变量，变量名为配置项key的大写并以"_"代替"."，如 sdk.proxy.url 对应 SDK_PROXY_URL
     *
     * @param envName 配置项名称
     * @return 环境变量值
     */
    public static Optional<String> get(EnvName envName) {
        return Optional.ofNullable(System.getenv(envName.getText().toUpperCase(Locale.ROOT).replace('.', '_')));
    }
}
