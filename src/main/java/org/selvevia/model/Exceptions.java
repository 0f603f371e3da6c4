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

    /** The Keepa extension is not signed in. */
    public static class KeepaLoginException extends RuntimeException {
    }

    /** The ASIN has no active offers. */
    public static class NoActiveListingException extends RuntimeException {
    }

    /** A Keepa listing loaded no products. */
    public static class NoProductLoadedException extends RuntimeException {
    }

    /** A Keepa listing stopped loading. */
    public static class PageStuckException extends RuntimeException {
        public PageStuckException(String message) {
            super(message);
        }
    }

    /** Keepa's token quota is used up. */
    public static class QuotaEndException extends RuntimeException {
    }

    /** Keepa has no report for the request. */
    public static class ReportNotExistsException extends RuntimeException {
    }

    /** The seller-type filter cannot be set on the offer list. */
    public static class SellerTypeNotAvailableException extends RuntimeException {
    }

    /** The store is in the sheet already. */
    public static class StoreNameExistsInSheetException extends RuntimeException {
    }
}
