/*
 * Configures the inherited MapReduce pipeline for summarization by loading the summarize map and
 * reduce templates in the constructor; the question argument is still passed to both phases.
 */
package com.taldenex.pangu.dev.sdk.skill.summarize;

import com.taldenex.pangu.dev.sdk.api.llms.LLM;
import com.taldenex.pangu.dev.sdk.skill.document.DocMapReduceSkill;
import com.taldenex.pangu.dev.sdk.utils.PromptRepoUtil;

/**
 * 描述：基于MapReduce的文档摘要技能。
 *
 */
public class DocSummarizeMapReduceSkill extends DocMapReduceSkill {

    /**
     * 基于MapReduce的文档摘要技能。
     *
     * @param llm 大模型推理核心。
     */
    public DocSummarizeMapReduceSkill(LLM llm) {
        super(llm);
        this.setMapPrompt(PromptRepoUtil.getCustomPrompt("documents/summarize_mapreduce_map.pt"));
        this.setReducePrompt(PromptRepoUtil.getCustomPrompt("documents/summarize_mapreduce_reduct.pt"));
    }
}
