/*
 * Holds the CSS embedding response (coast, a nested float list embedding, ret and msg), with
 * Lombok generating accessors, a builder and constructors.
 */
package com.taldenex.pangu.dev.sdk.client.css.embedding;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * CSS向量化接口的响应体
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class CSSEmbeddingResp {
    private float coast;
    private List<List<Float>> embedding;
    private int ret;
    private String msg;
}
