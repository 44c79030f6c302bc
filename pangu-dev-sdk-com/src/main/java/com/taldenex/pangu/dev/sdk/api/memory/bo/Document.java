package com.taldenex.pangu.dev.sdk.api.memory.bo;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 文档
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Document {
    /**
     * 文档内容
     */
    private String pageContent;

    /**
     * 元数据
     */
    @Builder.Default
    private Map<String, Object> metadata = new HashMap<>();

    /**
     * 检索得分，未设置时为0
     */
    private float score;

    /**
     * 检索结果的原始数据
     */
    private Map<String, Object> source;
}
