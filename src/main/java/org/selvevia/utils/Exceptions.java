/*
 * Holds the one unchecked exception type the helpers throw, built from either a message or a
 * cause.
 */
package org.selvevia.utils;

/**
 * Errors of the helpers. Unchecked.
 */
public class Exceptions {

    private Exceptions() {
    }

    public static class BusinessException extends RuntimeException {
        public BusinessException(String message) {
            super(message);
        }

        public BusinessException(Throwable cause) {
            super(cause);
        }
    }
}
