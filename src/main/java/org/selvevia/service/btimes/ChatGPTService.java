/*
 * Answers image-creation prompt requests by delegating to a shared ChatGPT helper. The
 * configuration it passes to that helper is loaded when the instance is constructed.
 */
package org.selvevia.service.btimes;

import org.selvevia.model.AIResultInterface;
import org.selvevia.model.Config;
import org.selvevia.model.btimes.AIWriterOption;
import org.selvevia.utils.ChatGPTUtils;
import org.selvevia.utils.ConfigLoader;

public class ChatGPTService implements AIServiceInterface {

    private Config gptConfig;

    ChatGPTService(AIWriterOption option) {
        // Loaded once per instance under the "service.btimes" key and reused by every request this
        // instance makes.
        gptConfig = new ConfigLoader().load("service.btimes", Config.class);
    }

    @Override
    public AIResultInterface requestImageCreationPrompt(String content) {
        return ChatGPTUtils.requestImageCreationPrompt(content, this.gptConfig);
    }
}
