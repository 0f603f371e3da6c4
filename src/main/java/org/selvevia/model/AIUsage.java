package org.selvevia.model;

import com.alibaba.fastjson2.annotation.JSONField;

import lombok.Data;

/**
 * Tokens one AI request took, as the chat API reports them, with the model that answered.
 */
@Data
public class AIUsage {
    private String model;

    @JSONField(name = "prompt_tokens")
    private int promptTokens;

    @JSONField(name = "completion_tokens")
    private int completionTokens;
}
