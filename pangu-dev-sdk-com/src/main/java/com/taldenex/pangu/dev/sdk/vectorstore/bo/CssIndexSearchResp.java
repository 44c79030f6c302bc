/*
 * Response of an index search shaped like the Elasticsearch hits.hits array; the JSONField names
 * map _score and _source onto score and source, and each source stays a raw map of field names to
 * values.
 */
package com.taldenex.pangu.dev.sdk.vectorstore.bo;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 索引检索的响应，只读取 hits.hits 中每条结果的 _score 和 _source
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class CssIndexSearchResp {
    private Hits hits;

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    public static class Hits {
        private List<Hit> hits;

        @Data
        @AllArgsConstructor
        @NoArgsConstructor
        @Builder
        public static class Hit {
            @JSONField(name = "_score")
            private Double score;

            @JSONField(name = "_source")
            private Map<String, Object> source;
        }
    }
}
