/*
 * Answers a question with a single LLM call by placing the whole document list and the question
 * into one template; the template must be set with setPrompt before executeWithDocs runs.
 */
package com.taldenex.pangu.dev.sdk.skill.document;

import com.taldenex.pangu.dev.sdk.api.llms.LLM;
import com.taldenex.pangu.dev.sdk.api.memory.bo.Document;
import com.taldenex.pangu.dev.sdk.skill.AbstractDocSkill;
import com.taldenex.pangu.dev.sdk.template.PromptTemplate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 描述: 基于STUFF的问答技能。
 *
 */
public class DocStuffSkill extends AbstractDocSkill {
    private final LLM llm;
    private PromptTemplate prompt;

    /**
     * 基于STUFF的问答技能。
     *
     * @param llm 大模型。
     */
    public DocStuffSkill(LLM llm) {
        this.llm = llm;
    }

    /**
     * 设置用于回答问题的提示词模板。
     *
     * @param promptTemplate 提示词模板。
     */
    public void setPrompt(String promptTemplate) {
        this.prompt = new PromptTemplate(promptTemplate);
    }

    @Override
    public String executeWithDocs(List<Document> docs, String question) {
        Map<String, Object> inputs = new HashMap<>();
        // The Document list itself, not joined text, goes into the template, so the template
        // decides how each document is rendered; no length limit is applied here.
        inputs.put("documents", docs);
        inputs.put("question", question);
        return this.llm.ask(this.prompt.format(inputs)).getAnswer();
    }
}
