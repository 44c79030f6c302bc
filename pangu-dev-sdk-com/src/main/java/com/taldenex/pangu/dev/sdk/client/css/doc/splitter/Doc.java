package com.taldenex.pangu.dev.sdk.client.css.doc.splitter;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

// 文档拆分后的文档结构信息
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class Doc {
    // 文档ID
    @JsonProperty("doc_id")
    private String docId;
    //文档名称
    @JsonProperty("doc_name")
    private String docName;
    //文档类型
    @JsonProperty("doc_type")
    private String docType;
    //文档预览文件地址
    @JsonProperty("preview_file_url")
    private String previewFileUrl;
    // 原始文档
    @JsonProperty("original_file")
    private String originalFile;
    //文档大小
    @JsonProperty("file_size")
    private long fileSize;
    // 文档内容集合
    private List<DocPage> pages;
}
