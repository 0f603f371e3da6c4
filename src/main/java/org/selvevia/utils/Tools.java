package org.selvevia.utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * Small static helpers shared by the services.
 */
public class Tools {

    private Tools() {
    }

    /** The project root, ending with a separator: every path of the program is below the folder it runs from. */
    public static String getRootDir() {
        return System.getProperty("user.dir") + File.separator;
    }

    public static String formatTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    /** Sleeps; an interrupt ends the sleep early and is kept on the thread. */
    public static void sleep(long duration, TimeUnit unit) {
        try {
            unit.sleep(duration);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static String lcFirst(String text) {
        return StringUtils.uncapitalize(text);
    }
}
