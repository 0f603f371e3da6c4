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

    /** The service was stopped while its workers ran: what listenStatus throws. */
    public static class ConcurrentStopException extends StopRunningException {
        public ConcurrentStopException() {
        }
    }

    /** The job could not finish; its message is requeued. */
    public static class JobFailException extends RuntimeException {
        public JobFailException(String message) {
            super(message);
        }
    }

    /** The job must not go on; its message is acked and dropped. */
    public static class JobStopException extends RuntimeException {
        public JobStopException(String message) {
            super(message);
        }
    }
}
