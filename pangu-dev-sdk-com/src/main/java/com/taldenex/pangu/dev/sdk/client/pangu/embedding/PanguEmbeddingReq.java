/*
 * Request body for Pangu embedding: the list of texts to turn into vectors, one per entry.
 */
package com.taldenex.pangu.dev.sdk.client.pangu.embedding;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 盘古向量化接口的请求体
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PanguEmbeddingReq {
    private List<String> input;
}
