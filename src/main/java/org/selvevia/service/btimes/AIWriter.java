package org.selvevia.service.btimes;

/**
 * The service the AI helper writes for when no other service runs it.
 */
public class AIWriter extends BTService {
}
