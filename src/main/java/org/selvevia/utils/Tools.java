package org.selvevia.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.selvevia.model.Enums;

import com.alibaba.fastjson2.JSON;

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

    /** The text of a UTF-8 file; null when it cannot be read. */
    public static String readFileToString(File file) {
        try {
            return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** Writes the text in UTF-8, making the folders. */
    public static void writeStringToFile(File file, String content) {
        try {
            FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new Exceptions.BusinessException(e);
        }
    }

    /** The options last saved for the profile, or new ones when none are. */
    public static <T> T loadServiceOption(String profile, Class<T> clazz) {
        String json = readFileToString(Enums.Dirs.Data.toPath("options", profile + ".json"));
        if (json == null) {
            try {
                return clazz.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new Exceptions.BusinessException(e);
            }
        }
        return JSON.parseObject(json, clazz);
    }

    public static void saveServiceOption(String profile, Object option) {
        writeStringToFile(Enums.Dirs.Data.toPath("options", profile + ".json"), JSON.toJSONString(option));
    }

    /** An Amazon seller ID: 10 to 20 capital letters and digits; blank is none. */
    public static boolean isSellerId(String text) {
        return text != null && text.matches("[A-Z0-9]{10,20}");
    }

    /** Moves the file, making the target's folders and replacing a file there; returns the target. */
    public static File moveFile(File src, File dest) {
        try {
            createDirsIfNotExists(dest);
            FileUtils.moveFile(src, dest, StandardCopyOption.REPLACE_EXISTING);
            return dest;
        } catch (IOException e) {
            throw new Exceptions.BusinessException(e);
        }
    }

    public static boolean containsAny(String text, String... candidates) {
        return StringUtils.containsAny(text, candidates);
    }

    /** Makes the folders the file goes in. */
    public static void createDirsIfNotExists(File file) {
        file.getAbsoluteFile().getParentFile().mkdirs();
    }
}
