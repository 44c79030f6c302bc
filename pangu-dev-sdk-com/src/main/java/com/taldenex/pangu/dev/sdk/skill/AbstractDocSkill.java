package com.taldenex.pangu.dev.sdk.skill;

import com.taldenex.pangu.dev.sdk.api.memory.bo.Document;

import java.util.List;

/**
 * 描述: 基于文档的技能基类。
 *
 */
public abstract class AbstractDocSkill {
    /**
     * 基于文档执行技能。
     *
     * @param docs 参考文档。
     * @param question 问题。
     * @return String 回答。
     */
    public abstract String executeWithDocs(List<Document> docs, String question);
}
