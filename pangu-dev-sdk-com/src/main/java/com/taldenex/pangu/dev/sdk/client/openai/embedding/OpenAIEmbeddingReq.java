/*
 * Body of an OpenAI-style embedding call, in which input holds the texts to embed.
 */
package com.taldenex.pangu.dev.sdk.client.openai.embedding;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * OpenAI风格向量化接口的请求体
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OpenAIEmbeddingReq {
    private List<String> input;
}
