/*
 * Embedding response whose data entries each pair an index with a float vector, read into the
 * nested Embedding type.
 */
package com.taldenex.pangu.dev.sdk.client.pangu.embedding;

import java.util.List;

import lombok.Data;

/**
 * 盘古向量化接口的响应体，向量与输入一一对应
 */
@Data
public class PanguEmbeddingResp {
    private List<Embedding> data;

    @Data
    public static class Embedding {
        private Integer index;

        private List<Float> embedding;
    }
}
