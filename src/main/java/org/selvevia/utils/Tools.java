package org.selvevia.utils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.JTextArea;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.selvevia.model.AIUsage;
import org.selvevia.model.Enums;

import com.alibaba.fastjson2.JSON;
import com.google.common.net.InternetDomainName;
import com.knuddels.jtokkit.Encodings;
import com.knuddels.jtokkit.api.EncodingType;

import cn.hutool.core.util.ReflectUtil;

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

    /** The lines of a UTF-8 file. */
    public static List<String> readFileToList(File file) {
        try {
            return FileUtils.readLines(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new Exceptions.BusinessException(e);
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

    private static final Pattern JSON_FENCE = Pattern.compile("```(?:json)?\\s*(.*?)```", Pattern.DOTALL);

    /** The text inside a ```json ... ``` block; the text itself when it has none. */
    public static String extractJsonFromMarkdown(String text) {
        Matcher matcher = JSON_FENCE.matcher(StringUtils.defaultString(text));
        return matcher.find() ? matcher.group(1).trim() : text;
    }

    /** The JSON object in a text, from its first "{" to its last "}"; null when it has none. */
    public static String extractJSONStr(String text) {
        int start = StringUtils.indexOf(text, '{');
        int end = StringUtils.lastIndexOf(text, '}');
        return start < 0 || end < start ? null : text.substring(start, end + 1);
    }

    /** The price in dollars of the tokens an AI request took, by its model; 0 for an unknown model. */
    public static float calcAIUsageCost(AIUsage usage) {
        Enums.GPTModel model = usage == null ? null : Enums.GPTModel.parse(usage.getModel());
        if (model == null) {
            return 0;
        }
        return usage.getPromptTokens() / 1000f * model.promptPrice + usage.getCompletionTokens() / 1000f * model.completionPrice;
    }

    /** The price at a rate, e.g. an exchange rate. */
    public static float calcAIUsageCost(AIUsage usage, float rate) {
        return calcAIUsageCost(usage) * rate;
    }

    public static float calcAIUsageCost(List<AIUsage> usages) {
        float cost = 0;
        for (AIUsage usage : usages) {
            cost += calcAIUsageCost(usage);
        }
        return cost;
    }

    /** The number of GPT-3 (r50k_base) tokens of a text. */
    public static int calcGPT3Tokens(String text) {
        return Encodings.newDefaultEncodingRegistry().getEncoding(EncodingType.R50K_BASE).countTokens(StringUtils.defaultString(text));
    }

    /** The lines of the text area, trimmed, without the blank ones. */
    public static List<String> readListFromTextArea(JTextArea textArea) {
        List<String> list = new ArrayList<>();
        for (String line : textArea.getText().split("\\R")) {
            if (StringUtils.isNotBlank(line)) {
                list.add(line.trim());
            }
        }
        return list;
    }

    /** An embeddings cell, a JSON array of numbers, as floats. */
    public static Float[] embeddingStringToFloatArray(String embeddings) {
        return JSON.parseArray(embeddings, Float.class).toArray(new Float[0]);
    }

    /** Sets the named field, declared on the class or a superclass, converting the text to its type. */
    public static void setByField(Object target, String fieldName, String value) {
        ReflectUtil.setFieldValue(target, fieldName, value);
    }

    /** Pages needed for the total, e.g. 250 by 100 gives 3 (Math.ceilDiv is Java 18). */
    public static int ceilDiv(int total, int size) {
        return (total + size - 1) / size;
    }

    private static Set<String> officialSources;

    /** The official news sources of config/official-news-sources.txt, one name a line, trimmed; read once. */
    public static synchronized Set<String> getOfficialSources() {
        if (officialSources == null) {
            officialSources = readFileToList(Enums.Dirs.Config.toPath("official-news-sources.txt")).stream()
                    .map(String::trim).collect(Collectors.toSet());
        }
        return officialSources;
    }

    /** Whether the author is one of the official news sources. */
    public static boolean isOfficialSource(String author) {
        return StringUtils.isNotBlank(author) && getOfficialSources().contains(author.trim());
    }

    /** The registrable domain of the URL's host, e.g. "https://k.sina.com.cn/a" gives "sina.com.cn". */
    public static String parseBaseDomain(String url) {
        String host = RegexUtils.getMatched(url, "(?<=://)[^/?#:]+");
        InternetDomainName name = InternetDomainName.from(host);
        return name.isUnderPublicSuffix() ? name.topPrivateDomain().toString() : host;
    }

    /** Makes the file hold only the UTF-8 byte order mark. */
    public static void writeUTF8BOMHeader(File file) {
        try {
            FileUtils.writeByteArrayToFile(file, new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF});
        } catch (IOException e) {
            throw new Exceptions.BusinessException(e);
        }
    }

    /** Whether the text contains every part. */
    public static boolean contains(String text, String... parts) {
        return Arrays.stream(parts).allMatch(part -> StringUtils.contains(text, part));
    }

    /** A declared field of the object as text (a date as yyyy-MM-dd HH:mm:ss); null for null. */
    public static String getByField(Object obj, String fieldName) {
        try {
            Field field = obj.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            Object value = field.get(obj);
            if (value instanceof Date) {
                return formatTime(((Date) value).getTime());
            }
            return value == null ? null : String.valueOf(value);
        } catch (ReflectiveOperationException e) {
            throw new Exceptions.BusinessException(e);
        }
    }

    /** The number the digits of the text make, e.g. "2023年" gives 2023; 0 for none. */
    public static int parseIntNumeric(String text) {
        return NumberUtils.toInt(StringUtils.getDigits(text));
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
