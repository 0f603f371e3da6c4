/*
 * Static arithmetic and field reads on java.util.Date; the field getters go through a Calendar in
 * the default time zone.
 */
package org.selvevia.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.DateUtils;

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
        // Counts whole 24-hour spans of milliseconds, truncating toward zero: 36 hours apart gives
        // 1, and reversed gives -1.
        return TimeUnit.MILLISECONDS.toDays(to.getTime() - from.getTime());
    }

    public static Date minusDays(Date date, int days) {
        return DateUtils.addDays(date, -days);
    }

    public static int getYear(Date date) {
        return DateUtils.toCalendar(date).get(Calendar.YEAR);
    }

    /** 1 to 12. */
    public static int getMonth(Date date) {
        // Calendar numbers months from 0 to 11, hence the added one.
        return DateUtils.toCalendar(date).get(Calendar.MONTH) + 1;
    }

    /** 1 to 31. */
    public static int getDay(Date date) {
        return DateUtils.toCalendar(date).get(Calendar.DAY_OF_MONTH);
    }
}
