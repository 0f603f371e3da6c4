package org.selvevia.utils;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Date helpers.
 */
public class DateHelper {

    private DateHelper() {
    }

    public static Date nowDate() {
        return new Date();
    }

    /** Whole days from one date to the other: positive when from is the earlier. */
    public static long daysBetween(Date from, Date to) {
        return TimeUnit.MILLISECONDS.toDays(to.getTime() - from.getTime());
    }
}
