package com.taldenex.pangu.dev.sdk.agent;

import lombok.Data;

/**
 * One action step of an agent
 */
@Data
public class ActionBo {
    // LLM raw message
    private String resp;
    // Thought in Re-Act
    private String thought;
    // action Json info
    private String actionJson;
    // action_name
    private String action;
    //  action_input
    private Object actionInput;
    // observation of action result
    private String observation;
}
