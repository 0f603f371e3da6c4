package org.selvevia.model.btimes;

/**
 * The AI service an option asks for.
 */
public enum ServiceType {
    ChatGPT, Wenxin
}
