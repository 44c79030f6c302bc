/*
 * Configures the single-call stuff skill for summarization by loading the summarize template,
 * which receives all documents and the question in one prompt.
 */
package com.taldenex.pangu.dev.sdk.skill.summarize;

import com.taldenex.pangu.dev.sdk.api.llms.LLM;
import com.taldenex.pangu.dev.sdk.skill.document.DocStuffSkill;
import com.taldenex.pangu.dev.sdk.utils.PromptRepoUtil;

/**
 * 描述：基于STUFF的文档摘要技能。
 *
 */
public class DocSummarizeStuffSkill extends DocStuffSkill {

    /**
     * 基于STUFF的文档摘要技能。
     *
     * @param llm 大模型推理核心。
     */
    public DocSummarizeStuffSkill(LLM llm) {
        super(llm);
        this.setPrompt(PromptRepoUtil.getCustomPrompt("documents/summarize_stuff.pt"));
    }
}
