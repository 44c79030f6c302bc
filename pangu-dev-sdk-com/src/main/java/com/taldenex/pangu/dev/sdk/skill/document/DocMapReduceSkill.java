/*
 * Answers a question over many documents in two LLM phases: each document is first mapped to an
 * intermediate answer with the map template, then those answers are reduced into one with the
 * reduce template. If the reduce prompt would be too long, splitDocs groups the intermediate
 * answers, each group is reduced to one document, and this repeats until the prompt fits. Both
 * templates must be set through the setters before execute runs.
 */
package com.taldenex.pangu.dev.sdk.skill.document;

import com.taldenex.pangu.dev.sdk.api.llms.LLM;
import com.taldenex.pangu.dev.sdk.api.memory.bo.Document;
import com.taldenex.pangu.dev.sdk.exception.PanguDevSDKException;
import com.taldenex.pangu.dev.sdk.skill.AbstractDocSkill;
import com.taldenex.pangu.dev.sdk.template.PromptTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 描述: 基于MapReduce的问答技能。
 *
 */
public class DocMapReduceSkill extends AbstractDocSkill {
    private static final Logger log = LoggerFactory.getLogger(DocMapReduceSkill.class);
    private final LLM llm;
    private PromptTemplate mapPrompt;
    private PromptTemplate reducePrompt;

    /**
     * 基于MapReduce的问答技能
     *
     * @param llm 大模型
     */
    public DocMapReduceSkill(LLM llm) {
        this.llm = llm;
    }

    /**
     * 设置用于文档摘要的Map提示词。
     *
     * @param promptTemplate 提示词模板。
     */
    public void setMapPrompt(String promptTemplate) {
        this.mapPrompt = new PromptTemplate(promptTemplate);
    }

    /**
     * 设置用于根据文档摘要回答问题的Reduce提示词。
     *
     * @param promptTemplate 提示词模板。
     */
    public void setReducePrompt(String promptTemplate) {
        this.reducePrompt = new PromptTemplate(promptTemplate);
    }

    @Override
    public String executeWithDocs(List<Document> docs, String question) {
        // Default reduce limit of 2000, compared against the character length of the formatted
        // reduce prompt.
        final int REDUCE_MAX_TOKEN = 2000;
        return this.execute(docs, question, REDUCE_MAX_TOKEN);
    }

    /**
     * 执行基于MapReduce的问答技能。
     *
     * @param docs 用于问答的参考文档。
     * @param question 问题。
     * @param reduceMaxToken Reduce输入的最大长度。
     * @return String 问题的回答。
     */
    public String execute(List<Document> docs, String question, int reduceMaxToken) {
        List<Document> mapDocs = new ArrayList<>();
        // One LLM call per input document, in list order, each getting that document's text and
        // the question.
        docs.forEach(doc -> {
            Map<String, Object> inputs = new HashMap<>();
            inputs.put("document", doc.getPageContent());
            inputs.put("question", question);
            String mapAnswer = this.llm.ask(this.mapPrompt.format(inputs)).getAnswer();
            log.debug("policy: mapreduce, map answer is: {}", mapAnswer);
            mapDocs.add(Document.builder().pageContent(mapAnswer).build());
        });
        // Each pass replaces mapDocs with one reduced answer per group, so the list shrinks
        // whenever splitDocs yields fewer groups than documents.
        while (getReducePromptToken(mapDocs, question) > reduceMaxToken) {
            List<List<Document>> splitDocs = splitDocs(mapDocs, question, reduceMaxToken);
            mapDocs.clear();
            for (List<Document> splitDoc : splitDocs) {
                String answer = reduce(splitDoc, question);
                mapDocs.add(Document.builder().pageContent(answer).build());
            }
        }
        return this.reduce(mapDocs, question);
    }

    private String reduce(List<Document> docs, String question) {
        String answer = this.llm.ask(this.reducePrompt.format(getReduceInputs(docs, question))).getAnswer();
        log.debug("policy: mapreduce, reduce answer is: {}", answer);
        return answer;
    }

    /**
     * Greedily packs documents in order into groups whose formatted reduce prompt stays under
     * maxToken; when adding a document reaches the limit, the group without it is closed and that
     * document starts the next group. Example with maxToken 2000: A,B,C give 1500 and adding D
     * gives 2100, so [A,B,C] is closed and [D] begins, giving [[A,B,C],[D]].
     */
    private List<List<Document>> splitDocs(List<Document> docs, String question, int maxToken) {
        final int minCombineNum = 2;
        List<List<Document>> results = new ArrayList<>();
        List<Document> subResults = new ArrayList<>();
        for (Document doc : docs) {
            subResults.add(doc);
            if (getReducePromptToken(subResults, question) < maxToken) {
                continue;
            }
            // Closing here would leave a group of one document or none, so the method throws
            // PanguDevSDKException instead.
            if (subResults.size() <= minCombineNum) {
                throw new PanguDevSDKException("single document is too long");
            }
            results.add(new ArrayList<>(subResults.subList(0, subResults.size() - 1)));
            subResults.clear();
            subResults.add(doc);
        }
        if (!subResults.isEmpty()) {
            results.add(subResults);
        }
        return results;
    }

    /**
     * The size measure is the character length of the formatted prompt, so the limit counts
     * characters rather than model tokens.
     */
    private int getReducePromptToken(List<Document> docs, String question) {
        return this.reducePrompt.format(getReduceInputs(docs, question)).length();
    }

    private Map<String, Object> getReduceInputs(List<Document> docs, String question) {
        Map<String, Object> inputs = new HashMap<>();
        inputs.put("summaries", docs);
        inputs.put("question", question);
        return inputs;
    }
}
