package com.taldenex.pangu.dev.sdk.client.css.doc.splitter;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

// 文档页面信息
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class DocPage {
    // 页面编号
    @JsonProperty("page_num")
    private int pageNum;
    // 页面缩略图
    @JsonProperty("preview_image_url")
    private String previewImageUrl;
    // 页面内容
    private List<DocComponent> components;
}
