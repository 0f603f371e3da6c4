package org.selvevia.utils;

import java.util.Date;

/**
 * Date helpers.
 */
public class DateHelper {

    private DateHelper() {
    }

    public static Date nowDate() {
        return new Date();
    }
}
