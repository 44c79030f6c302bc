/*
 * Configures the inherited refine loop for summarization by loading the summarize qa and combine
 * templates; the first document goes through the qa template and every later one through combine.
 */
package com.taldenex.pangu.dev.sdk.skill.summarize;

import com.taldenex.pangu.dev.sdk.api.llms.LLM;
import com.taldenex.pangu.dev.sdk.skill.document.DocRefineSkill;
import com.taldenex.pangu.dev.sdk.utils.PromptRepoUtil;

/**
 * 描述：基于Refine的文档摘要技能。
 *
 */
public class DocSummarizeRefineSkill extends DocRefineSkill {

    /**
     * 基于Refine的文档摘要技能。
     *
     * @param llm 大模型推理核心。
     */
    public DocSummarizeRefineSkill(LLM llm) {
        super(llm);
        this.setQaPrompt(PromptRepoUtil.getCustomPrompt("documents/summarize_refine_qa.pt"));
        this.setRefinePrompt(PromptRepoUtil.getCustomPrompt("documents/summarize_refine_combine.pt"));
    }
}
