package com.taldenex.pangu.dev.sdk.client.css.doc.splitter;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

// 文档解析的异步任务ID
@Data
public class CSSDocTaskIdResp {
    // 任务ID，用于查询任务结果
    @JSONField(name = "task_id")
    private String taskId;
}
