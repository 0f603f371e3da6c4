package org.selvevia.model;

/**
 * Flow exceptions of the services. All unchecked.
 */
public class Exceptions {

    private Exceptions() {
    }

    /** A stopped service was asked to go on. */
    public static class StopRunningException extends RuntimeException {
        public StopRunningException() {
            super("Process stop");
        }
    }
}
