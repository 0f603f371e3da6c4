/*
 * Wenxin-backed implementation of the image-prompt contract, keeping the writer option it was
 * created with.
 */
package org.selvevia.service.btimes;

import org.selvevia.model.btimes.AIWriterOption;
import org.selvevia.model.btimes.baidu.WenxinResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WenxinService implements AIServiceInterface {

    private static final Logger logger = LoggerFactory.getLogger(WenxinService.class);
    private AIWriterOption option;

    WenxinService(AIWriterOption option) {
        this.option = option;
    }

    @Override
    public WenxinResult requestImageCreationPrompt(String content) {
        return null;
    }
}
