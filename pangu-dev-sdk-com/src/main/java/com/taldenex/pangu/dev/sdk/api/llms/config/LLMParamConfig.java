/*
 * Holds the sampling parameters for a model call. Each getter returns the field when it is set and
 * otherwise reads an sdk.llm.param.* key. Integers and booleans go through ConfigLoadUtil, while
 * doubles are parsed by the local helper from a string lookup.
 */
package com.taldenex.pangu.dev.sdk.api.llms.config;

import com.taldenex.pangu.dev.sdk.utils.ConfigLoadUtil;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 大模型推理参数，未设置的值读取 sdk.llm.param.* 配置
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LLMParamConfig {
    private Integer maxTokens;

    private Double temperature;

    private Double topP;

    /**
     * 回答个数
     */
    private Integer n;

    private Double presencePenalty;

    private Double frequencyPenalty;

    /**
     * 回答中是否带上提示词
     */
    private Boolean withPrompt;

    public Integer getMaxTokens() {
        return ConfigLoadUtil.getIntConf(maxTokens, "sdk.llm.param.max.tokens");
    }

    public Double getTemperature() {
        return getDoubleConf(temperature, "sdk.llm.param.temperature");
    }

    public Double getTopP() {
        return getDoubleConf(topP, "sdk.llm.param.top.p");
    }

    public Integer getN() {
        return ConfigLoadUtil.getIntConf(n, "sdk.llm.param.n");
    }

    public Double getPresencePenalty() {
        return getDoubleConf(presencePenalty, "sdk.llm.param.presence.penalty");
    }

    public Double getFrequencyPenalty() {
        return getDoubleConf(frequencyPenalty, "sdk.llm.param.frequency.penalty");
    }

    public Boolean getWithPrompt() {
        return ConfigLoadUtil.getBooleanConf(withPrompt, "sdk.llm.param.with.prompt");
    }

    /**
     * Falls back to configuration only when value is null, and parses the configured string only
     * if NumberUtils.isParsable accepts it. So "0.7" gives 0.7, while a missing key or "high"
     * gives null instead of throwing.
     */
    private static Double getDoubleConf(Double value, String confItem) {
        if (value != null) {
            return value;
        }
        // Passes null as the value so that the lookup goes straight to the configuration key.
        String confValue = ConfigLoadUtil.getStringConf(null, confItem);
        return NumberUtils.isParsable(confValue) ? Double.valueOf(confValue) : null;
    }
}
