package org.selvevia.model.btimes;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.selvevia.model.Enums;
import org.selvevia.model.ServiceOption;
import org.selvevia.model.chatgpt.GPTMessage;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Options of the AI-backed services: the AI service and model, result and concurrency counts,
 * the search engine, and the character and language the AI is asked to answer in.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class AIWriterOption extends ServiceOption {
    private ServiceType serviceType = ServiceType.ChatGPT;
    private Enums.GPTModel gptModel = Enums.GPTModel.GPT35_TURBO;
    private int searchResultNum = 10;
    private int concurrentJobsNum = 3;
    private Enums.SearchEngine searchEngine = Enums.SearchEngine.Bing;
    private boolean zhLang;
    private String character;

    /** The opening messages of a chat: the character as the system message, and the answer language. */
    public List<GPTMessage> generateAIMessages() {
        List<GPTMessage> messages = new ArrayList<>();
        if (StringUtils.isNotBlank(character)) {
            messages.add(new GPTMessage("system", character));
        }
        if (zhLang) {
            messages.add(new GPTMessage("system", "请用中文回答。"));
        }
        return messages;
    }
}
