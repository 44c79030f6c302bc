package com.taldenex.pangu.dev.sdk.retriever.bo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 检索到的工具
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RetrievedTool {
    /**
     * 工具ID
     */
    private String toolId;
}
