package com.taldenex.pangu.dev.sdk.client.css.doc.splitter;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

// 文档页面中的一个组成部分
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class DocComponent {
    // 组成部分类型，如 text
    private String type;
    // 文本内容
    private String text;
}
