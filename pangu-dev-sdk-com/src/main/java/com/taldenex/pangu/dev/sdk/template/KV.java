/*
 * Key-value pair made with KV.of and gathered by PromptTemplate.format into its model map.
 */
package com.taldenex.pangu.dev.sdk.template;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 提示词模板的一个输入
 */
@Data
@AllArgsConstructor(staticName = "of")
public class KV {
    private String key;

    private Object value;
}
