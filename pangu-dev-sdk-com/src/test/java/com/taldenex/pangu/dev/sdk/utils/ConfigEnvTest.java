/*
 * Checks configuration read from environment variables, which the JVM running this class sets as
 * the class comment says. A ConfigLoadUtil lookup prefers an explicit argument, then the
 * properties bundle, then the environment. A prompt file in the custom prompt folder replaces the
 * default file of the same name. The bundle is static state in ConfigLoadUtil, so it is cleared
 * after each test.
 */
package com.taldenex.pangu.dev.sdk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldenex.pangu.dev.sdk.api.llms.LLM;
import com.taldenex.pangu.dev.sdk.api.llms.response.LLMResp;
import com.taldenex.pangu.dev.sdk.api.memory.bo.Document;
import com.taldenex.pangu.dev.sdk.skill.ask.DocAskRefineSkill;
import com.taldenex.pangu.dev.sdk.skill.ask.DocAskStuffSkill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Runs in its own JVM with the environment variables SDK_PROXY_USER=env-user and
 * SDK_PROMPT_PATH=src/test/resources/custom-prompts (see the surefire execution "env-tests").
 */
class ConfigEnvTest {
    @AfterEach
    void reset() {
        // Clearing the bundle makes later lookups fall through to the environment again.
        ConfigLoadUtil.setBundle(null);
    }

    @Test
    void environmentComesAfterExplicitValueAndPropertiesFile() {
        // With no bundle set, the value comes from SDK_PROXY_USER.
        assertEquals("env-user", ConfigLoadUtil.getStringConf(null, "sdk.proxy.user"));
        ConfigLoadUtilTest.useProperties("sdk.proxy.user=file-user");
        assertEquals("file-user", ConfigLoadUtil.getStringConf(null, "sdk.proxy.user"));
        assertEquals("explicit-user", ConfigLoadUtil.getStringConf("explicit-user", "sdk.proxy.user"));
    }

    @Test
    void customPromptFolderOverridesDefaultFileOfSameName() {
        List<String> prompts = new ArrayList<>();
        LLM llm = prompt -> {
            prompts.add(prompt);
            return LLMResp.builder().answer("ok").build();
        };
        List<Document> docs = Arrays.asList(Document.builder().pageContent("Paris is in France.").build(),
            Document.builder().pageContent("Rome is in Italy.").build());
        new DocAskStuffSkill(llm).executeWithDocs(docs, "Where is Rome?");
        // The custom stuff prompt puts the question first, then each document, separated by " | ".
        assertEquals("CUSTOM Where is Rome? | Paris is in France. | Rome is in Italy.", prompts.get(0));

        // refine_qa.pt has no custom file, so the default one is read
        new DocAskRefineSkill(llm).executeWithDocs(docs.subList(0, 1), "Where is Paris?");
        assertTrue(prompts.get(1).startsWith("Use the following document to answer the question."));
    }
}
