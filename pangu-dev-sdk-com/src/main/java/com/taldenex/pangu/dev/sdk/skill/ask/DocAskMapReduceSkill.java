/*
 * Configures the MapReduce pipeline for question answering by loading the map and reduce templates
 * from the prompt repository, so the inherited execute logic runs unchanged.
 */
package com.taldenex.pangu.dev.sdk.skill.ask;

import com.taldenex.pangu.dev.sdk.api.llms.LLM;
import com.taldenex.pangu.dev.sdk.skill.document.DocMapReduceSkill;
import com.taldenex.pangu.dev.sdk.utils.PromptRepoUtil;

/**
 * 描述：基于MapReduce的文档问答技能。
 *
 */
public class DocAskMapReduceSkill extends DocMapReduceSkill {
    /**
     * 基于MapReduce的文档问答技能。
     *
     * @param llm 大模型推理核心。
     */
    public DocAskMapReduceSkill(LLM llm) {
        super(llm);
        // Both templates must be set before any call to executeWithDocs, since the parent formats
        // them directly.
        this.setMapPrompt(PromptRepoUtil.getCustomPrompt("documents/mapreduce_map.pt"));
        this.setReducePrompt(PromptRepoUtil.getCustomPrompt("documents/mapreduce_reduce.pt"));
    }
}
