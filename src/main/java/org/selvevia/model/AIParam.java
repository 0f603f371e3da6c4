package org.selvevia.model;

import org.selvevia.model.btimes.AIWriterOption;

import lombok.Data;

/**
 * Parameters of one chat request: the model, whether the answer must be a JSON object, and the
 * most tokens it may take (-1: no limit).
 */
@Data
public class AIParam {
    private Enums.GPTModel model;
    private boolean json;
    private int maxTokens;

    public static AIParam initParam(boolean json, int maxTokens, AIWriterOption option) {
        AIParam param = new AIParam();
        param.setModel(option.getGptModel());
        param.setJson(json);
        param.setMaxTokens(maxTokens);
        return param;
    }
}
