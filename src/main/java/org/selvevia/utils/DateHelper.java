package org.selvevia.utils;

import java.util.Calendar;
import java.util.Date;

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

    public static Date minusDays(Date date, int days) {
        return DateUtils.addDays(date, -days);
    }

    public static int getYear(Date date) {
        return DateUtils.toCalendar(date).get(Calendar.YEAR);
    }

    /** 1 to 12. */
    public static int getMonth(Date date) {
        return DateUtils.toCalendar(date).get(Calendar.MONTH) + 1;
    }

    /** 1 to 31. */
    public static int getDay(Date date) {
        return DateUtils.toCalendar(date).get(Calendar.DAY_OF_MONTH);
    }
}
