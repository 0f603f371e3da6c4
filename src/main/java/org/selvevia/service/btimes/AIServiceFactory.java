/*
 * Builds the AI service matching the option's service type, passing the option to the chosen
 * implementation's constructor.
 */
package org.selvevia.service.btimes;

import org.selvevia.model.btimes.AIWriterOption;

class AIServiceFactory {

    static AIServiceInterface createInstance(AIWriterOption option) {
        switch (option.getServiceType()) {
            case ChatGPT:
                return new ChatGPTService(option);
            case Wenxin:
                return new WenxinService(option);
            // Any service type other than the two handled cases raises an exception.
            default:
                throw new IllegalArgumentException("Invalid type argument");
        }
    }

}
