/*
 * Loads prompt text by name. If a custom prompt directory is configured and holds a file with that
 * name, the file is read as UTF-8. Otherwise the bundled resource under prompts/default/ is
 * returned through CommonUtil.getResourceContent.
 */
package com.taldenex.pangu.dev.sdk.utils;

import com.taldenex.pangu.dev.sdk.env.EnvName;
import com.taldenex.pangu.dev.sdk.exception.PanguDevSDKException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Load prompts
 */
public class PromptRepoUtil {
    private static final Logger log = LoggerFactory.getLogger(PromptRepoUtil.class);

    /**
     * Read once when the class is initialized, so later changes to the configured path have no
     * effect.
     */
    private static final String CUSTOM_PROMPT_PATH =
        ConfigLoadUtil.getStringConf(null, EnvName.PROMPT_PATH);
    private static final String DEFAULT_PROMPT_RESOURCE_PATH = "prompts/default/";


    public static String getCustomPrompt(String prefix) {
        // A null or empty prefix is rejected before any lookup.
        if (StringUtils.isEmpty(prefix)) {
            throw new PanguDevSDKException("prompt prefix is empty.");
        }
        if (StringUtils.isEmpty(CUSTOM_PROMPT_PATH)) {
            return CommonUtil.getResourceContent(DEFAULT_PROMPT_RESOURCE_PATH + prefix);
        }
        // Joined with "/", so a directory "/opt/prompts" and prefix "chat" give
        // "/opt/prompts/chat".
        String promptFile = CUSTOM_PROMPT_PATH + "/" + prefix;
        if (!new File(promptFile).exists()) {
            log.debug("custom prompt file not exists, load default prompt.");
            // A missing custom file silently falls back to the bundled default of the same name.
            return CommonUtil.getResourceContent(DEFAULT_PROMPT_RESOURCE_PATH + prefix);
        }
        try {
            return FileUtils.readFileToString(new File(promptFile), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A read failure throws PanguDevSDKException instead of falling back, and the message
            // names the file path.
            throw new PanguDevSDKException("custom prompt file error. file name :" + promptFile);
        }
    }
}
