/*
 * Request body for the CSS embedding call, carrying the texts to embed as a list.
 */
package com.taldenex.pangu.dev.sdk.client.css.embedding;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * CSS向量化接口的请求体
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CSSEmbeddingQueryReq {
    private List<String> query;
}
