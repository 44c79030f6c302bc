package com.taldenex.pangu.dev.sdk.client.css.embedding;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok generates accessors, equals/hashCode, a builder, and no-arg and all-args constructors.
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
