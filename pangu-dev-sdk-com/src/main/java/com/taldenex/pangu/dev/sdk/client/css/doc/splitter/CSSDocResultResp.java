package com.taldenex.pangu.dev.sdk.client.css.doc.splitter;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

// 文档解析的异步任务结果信息
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class CSSDocResultResp {
    // 任务状态
    @JsonProperty("task_status")
    private String taskStatus;

    // 任务描述
    @JsonProperty("task_desc")
    private String taskDesc;

    // 文档的最终解析结果
    private Doc result;

}
