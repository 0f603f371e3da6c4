/*
 * Passes a service's chat messages to the chat utility, using the AI endpoint settings from the
 * service.btimes config, and logs each request. init must run first, because it stores the calling
 * service and loads the config that both request methods read. The option overload turns a writer
 * option into request parameters before sending.
 */
package org.selvevia.service.btimes;

import java.util.List;

import org.selvevia.model.AIParam;
import org.selvevia.model.AIResultInterface;
import org.selvevia.model.Config;
import org.selvevia.model.Enums;
import org.selvevia.model.btimes.AIWriterOption;
import org.selvevia.model.chatgpt.GPTMessage;
import org.selvevia.utils.ChatGPTUtils;
import org.selvevia.utils.ConfigLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends a service's chat messages to the AI endpoint of config/service.btimes.json.
 */
public class AIHelper {
    private static final Logger logger = LoggerFactory.getLogger(AIHelper.class);

    public AIWriterOption option;

    private BTService service;

    private Config config;

    public void init(BTService service) {
        this.service = service;
        // The config is loaded again on every init call.
        this.config = new ConfigLoader().load("service.btimes", Config.class);
    }

    public void init(BTService service, AIWriterOption option) {
        init(service);
        this.option = option;
    }

    public AIResultInterface requestAIService(Enums.StorageCategory category, List<GPTMessage> messages, AIWriterOption option) {
        return requestAIService(category, messages, AIParam.initParam(false, -1, option));
    }

    public AIResultInterface requestAIService(Enums.StorageCategory category, List<GPTMessage> messages, AIParam param) {
        // Only the number of messages is logged, not their text. Without an earlier init, service
        // is null and this line fails.
        logger.info("{} request of {}: model={}, messages={}", category, service.getProfile(), param.getModel(), messages.size());
        return ChatGPTUtils.request(messages, param, config);
    }
}
