/*
 * Groups the resource paths of built-in prompt templates into nested interfaces by area, so
 * callers can refer to a template by constant rather than by literal path.
 */
package com.taldenex.pangu.dev.sdk.template;

/**
 * 描述: 内置的提示词模版类
 *
 */
public interface PromptTemplateFile {
    /**
     * Skill类型提示词
     */
    interface Skill {
        String CONVERSATION_REWRITE = "skill/conversation_rewrite.pt";
        String AGENT_SESSION_SUMMARY = "skill/agent_session_summary.pt";
    }

    /**
     * Conversation类型提示词
     */
    interface Conversation {
        String DEFAULT = "conversation/default.pt";
    }

    /**
     * Agent类型提示词
     */
    interface Agent {
        /**
         * ReAct agent templates come as a default and a PANGU_V2 pair, each with its own tool
         * description file.
         */
        String REACT = "agent/react.pt";
        String TOOL_DESC = "agent/tool_desc.pt";
        String TOOL_JSON_SCHEMA = "agent/tool_json_schema.pt";
        String TOOL_SIMPLE_SCHEMA = "agent/tool_simple_schema.pt";
        String REACT_PANGU_V2 = "agent/react_pangu_2.pt";
        String TOOL_DESC_PANGU_V2 = "agent/tool_desc_pangu_2.pt";

    }

    /**
     * System类型提示词
     */
    interface System {
        String OUT_PUT_PARSER = "system/out_put_parser.pt";
    }

    /**
     * Memory类型提示词
     */
    interface Memory {
        String SUMMARY = "memory/summary.pt";
    }

    /**
     * Document类型提示词
     */
    interface Documents {
        /**
         * These values equal the literal paths the ask and summarize document skills pass to
         * PromptRepoUtil.getCustomPrompt, so renaming a file means changing both places.
         */
        String STUFF = "documents/stuff.pt";
        String REFINE_QA = "documents/refine_qa.pt";
        String REFINE_COMBINE = "documents/refine_combine.pt";
        String MAPREDUCE_MAP = "documents/mapreduce_map.pt";
        String MAPREDUCE_REDUCE = "documents/mapreduce_reduce.pt";
        String SUMMARIZE_STUFF = "documents/summarize_stuff.pt";
        String SUMMARIZE_REFINE_QA = "documents/summarize_refine_qa.pt";
        String SUMMARIZE_REFINE_COMBINE = "documents/summarize_refine_combine.pt";
        String SUMMARIZE_MAPREDUCE_MAP = "documents/summarize_mapreduce_map.pt";
        String SUMMARIZE_MAPREDUCE_REDUCE = "documents/summarize_mapreduce_reduct.pt";
    }
}
