/*
 * Answers a question by walking the documents in order: the qa template produces a first answer
 * from the first document, then the refine template is applied once per remaining document, each
 * time with the current answer so it can be revised. Both templates must be set before
 * executeWithDocs is called.
 */
package com.taldenex.pangu.dev.sdk.skill.document;

import com.taldenex.pangu.dev.sdk.api.llms.LLM;
import com.taldenex.pangu.dev.sdk.api.memory.bo.Document;
import com.taldenex.pangu.dev.sdk.skill.AbstractDocSkill;
import com.taldenex.pangu.dev.sdk.template.PromptTemplate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 描述：基于Refine的问答技能。
 *
 */
public class DocRefineSkill extends AbstractDocSkill {
    private static final Logger log = LoggerFactory.getLogger(DocRefineSkill.class);
    private final LLM llm;
    private PromptTemplate qaPrompt;
    private PromptTemplate refinePrompt;

    /**
     * 基于Refine的问答技能。
     *
     * @param llm 大模型推理核心。
     */
    public DocRefineSkill(LLM llm) {
        this.llm = llm;
    }

    /**
     * 设置用于回答问题的提示词。
     *
     * @param promptTemplate 提示词模板。
     */
    public void setQaPrompt(String promptTemplate) {
        this.qaPrompt = new PromptTemplate(promptTemplate);
    }

    /**
     * 设置用于根据已有答案和新参考信息对答案进行细化的提示词。
     *
     * @param promptTemplate 提示词模板。
     */
    public void setRefinePrompt(String promptTemplate) {
        this.refinePrompt = new PromptTemplate(promptTemplate);
    }

    @Override
    public String executeWithDocs(List<Document> docs, String question) {
        Map<String, Object> qaInputs = new HashMap<>();
        // An empty list still makes one LLM call, with an empty document text.
        qaInputs.put("document", docs.size() == 0 ? "" : docs.get(0).getPageContent());
        qaInputs.put("question", question);
        String answer = this.llm.ask(this.qaPrompt.format(qaInputs)).getAnswer();
        log.debug("policy: refine, basic answer is: {}", answer);
        // For three documents this makes one qa call and two refine calls; the answer from the
        // last refine is returned.
        for (int index = 1; index < docs.size(); index++) {
            Map<String, Object> refineInputs = new HashMap<>();
            refineInputs.put("document", docs.get(index).getPageContent());
            refineInputs.put("question", question);
            // Passing the previous answer is what carries content from earlier documents forward.
            refineInputs.put("answer", answer);
            answer = this.llm.ask(this.refinePrompt.format(refineInputs)).getAnswer();
            log.debug("policy: refine, refine answer is: {}", answer);
        }
        return answer;
    }
}
