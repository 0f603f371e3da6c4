package org.selvevia.model;

/**
 * The answer of an AI service: its text and the tokens it took.
 */
public interface AIResultInterface {

    String message();

    AIUsage usageData();
}
