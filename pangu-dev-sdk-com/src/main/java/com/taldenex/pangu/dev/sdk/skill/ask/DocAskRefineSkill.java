/*
 * Configures the inherited refine loop for question answering by loading its first-answer and
 * refine templates from the prompt repository in the constructor.
 */
package com.taldenex.pangu.dev.sdk.skill.ask;

import com.taldenex.pangu.dev.sdk.api.llms.LLM;
import com.taldenex.pangu.dev.sdk.skill.document.DocRefineSkill;
import com.taldenex.pangu.dev.sdk.utils.PromptRepoUtil;

/**
 * 描述：基于Refine的文档问答技能。
 *
 */
public class DocAskRefineSkill extends DocRefineSkill {

    /**
     * 基于Refine的文档问答技能。
     *
     * @param llm 大模型推理核心。
     */
    public DocAskRefineSkill(LLM llm) {
        super(llm);
        // The qa template is used once, for the first document only.
        this.setQaPrompt(PromptRepoUtil.getCustomPrompt("documents/refine_qa.pt"));
        this.setRefinePrompt(PromptRepoUtil.getCustomPrompt("documents/refine_combine.pt"));
    }
}
