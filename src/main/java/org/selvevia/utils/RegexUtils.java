package org.selvevia.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Regular-expression helpers.
 */
public class RegexUtils {

    private RegexUtils() {
    }

    /** The first whole match, or null when nothing matches. */
    public static String getMatched(String text, String regex) {
        if (text == null) {
            return null;
        }
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() ? matcher.group() : null;
    }

    /** The groups of the first match, the whole match first; empty when nothing matches. */
    public static List<String> getFirstMatched(String text, String regex) {
        List<String> list = new ArrayList<>();
        Matcher matcher = Pattern.compile(regex).matcher(text);
        if (matcher.find()) {
            for (int i = 0; i <= matcher.groupCount(); i++) {
                list.add(matcher.group(i));
            }
        }
        return list;
    }

    /** Every whole match, in order. */
    public static List<String> getMatchedList(String text, String regex) {
        List<String> list = new ArrayList<>();
        if (text == null) {
            return list;
        }
        Matcher matcher = Pattern.compile(regex).matcher(text);
        while (matcher.find()) {
            list.add(matcher.group());
        }
        return list;
    }
}
