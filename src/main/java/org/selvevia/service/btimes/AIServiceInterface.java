/*
 * Common contract for requesting an image-creation prompt from any AI backend.
 */
package org.selvevia.service.btimes;

import org.selvevia.model.AIResultInterface;

interface AIServiceInterface {

    AIResultInterface requestImageCreationPrompt(String content);
}
