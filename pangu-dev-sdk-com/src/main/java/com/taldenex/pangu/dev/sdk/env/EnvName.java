/*
 * Lists the known configuration keys, each holding its dotted key text; Env derives the
 * environment variable name from that text, and fromText maps a key back to its constant by exact,
 * case-sensitive match.
 */
package com.taldenex.pangu.dev.sdk.env;

/**
 * 配置项名称，即配置文件中的key，对应的环境变量见 Env
 */
public enum EnvName {
    CONFIG_NAME("sdk.config.name"),
    PROMPT_PATH("sdk.prompt.path"),
    PROXY_URL("sdk.proxy.url"),
    PROXY_USER("sdk.proxy.user"),
    PROXY_PASSWORD("sdk.proxy.password");

    private final String text;

    EnvName(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    /**
     * 根据配置项key获取对应的EnvName
     *
     * @param text 配置项key
     * @return EnvName，无对应项时返回null
     */
    public static EnvName fromText(String text) {
        for (EnvName envName : values()) {
            if (envName.text.equals(text)) {
                return envName;
            }
        }
        return null;
    }
}
