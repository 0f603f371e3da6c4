/*
 * Holds a parsed chat completion answer and serves it through the AI result interface: the text of
 * the first choice and the token usage.
 */
package org.selvevia.model.chatgpt;

import java.util.List;

import org.selvevia.model.AIResultInterface;
import org.selvevia.model.AIUsage;

import lombok.Data;

/**
 * The answer of an OpenAI-compatible chat completion request.
 */
@Data
public class GPTResult implements AIResultInterface {
    private String id;
    private String model;
    private List<Choice> choices;
    private AIUsage usage;

    @Override
    public String message() {
        // Only the first choice is read, so an empty choices list fails here.
        return choices.get(0).getMessage().getContent();
    }

    @Override
    public AIUsage usageData() {
        return usage;
    }

    @Data
    public static class Choice {
        private GPTMessage message;
    }
}
