/*
 * Configures the single-call stuff skill for question answering by loading one template, which
 * receives every document and the question together.
 */
package com.taldenex.pangu.dev.sdk.skill.ask;

import com.taldenex.pangu.dev.sdk.api.llms.LLM;
import com.taldenex.pangu.dev.sdk.skill.document.DocStuffSkill;
import com.taldenex.pangu.dev.sdk.utils.PromptRepoUtil;

/**
 * 描述：基于STUFF的文档问答技能。
 *
 */
public class DocAskStuffSkill extends DocStuffSkill {

    /**
     * 基于STUFF的文档问答技能。
     *
     * @param llm 大模型推理核心。
     */
    public DocAskStuffSkill(LLM llm) {
        super(llm);
        this.setPrompt(PromptRepoUtil.getCustomPrompt("documents/stuff.pt"));
    }
}
