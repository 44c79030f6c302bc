/*
 * Request-body model for a search call, built through Lombok builders and serialized with
 * fastjson. It nests as size, then query.bool.must.multi_match, where the multi_match clause holds
 * the query text and the fields to match it against.
 */
package com.taldenex.pangu.dev.sdk.vectorstore.bo;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class CssIndexSearchReq {
    private Integer size;

    private Query query;

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    public static class Query {
        private Bool bool;

        @Data
        @AllArgsConstructor
        @NoArgsConstructor
        @Builder
        public static class Bool {
            private Must must;

            @Data
            @AllArgsConstructor
            @NoArgsConstructor
            @Builder
            public static class Must {
                /**
                 * The fastjson name makes this serialize as "multi_match" rather than the Java
                 * property name.
                 */
                @JSONField(name = "multi_match")
                private MultiMatch multiMatch;

                @Data
                @AllArgsConstructor
                @NoArgsConstructor
                @Builder
                public static class MultiMatch {
                    private String query;
                    /**
                     * The field names that the same query text is matched against.
                     */
                    private List<String> fields;
                }
            }
        }
    }
}
