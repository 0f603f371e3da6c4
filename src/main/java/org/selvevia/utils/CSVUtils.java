package org.selvevia.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.nutz.dao.Cnd;
import org.selvevia.database.DBManager;
import org.selvevia.model.Enums;
import org.selvevia.model.keepa.Column;
import org.selvevia.model.keepa.KeepaCountry;
import org.selvevia.model.keepa.Store;
import org.selvevia.service.ApplicationContext;
import org.selvevia.service.BaseService;
import org.selvevia.service.KeepaBaseService.ServiceType;

import cn.hutool.core.text.csv.CsvReadConfig;
import cn.hutool.core.text.csv.CsvRow;
import cn.hutool.core.text.csv.CsvUtil;
import cn.hutool.core.text.csv.CsvWriteConfig;
import cn.hutool.core.text.csv.CsvWriter;

/**
 * CSV files in UTF-8.
 */
public final class CSVUtils {

    private CSVUtils() {
    }

    /** Appends the rows, each ending its line, to the file, made with its folders when missing; a null cell is empty. */
    public static void listToCSV(List<List<String>> rows, File file) {
        file.getParentFile().mkdirs();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
             CsvWriter csv = CsvUtil.getWriter(writer, CsvWriteConfig.defaultConfig().setEndingLineBreak(true))) {
            for (List<String> row : rows) {
                csv.write(row.stream().map(cell -> cell == null ? "" : cell).toArray(String[]::new));
            }
        } catch (IOException e) {
            throw new Exceptions.BusinessException(e);
        }
    }

    /**
     * Every row below the header, as a map from the header's names to the row's cells (a missing
     * cell is empty); a byte order mark is dropped.
     */
    public static List<Map<String, String>> readCSVToList(File file) {
        List<List<String>> rows = readCSVRows(file);
        List<Map<String, String>> list = new ArrayList<>();
        for (List<String> row : rows.subList(Math.min(1, rows.size()), rows.size())) {
            Map<String, String> map = new LinkedHashMap<>();
            for (int i = 0; i < rows.get(0).size(); i++) {
                map.put(rows.get(0).get(i), i < row.size() ? row.get(i) : "");
            }
            list.add(map);
        }
        return list;
    }

    /** Every row of the file as its cells, the header first; a byte order mark is dropped. */
    private static List<List<String>> readCSVRows(File file) {
        CsvReadConfig config = CsvReadConfig.defaultConfig().setSkipEmptyRows(true);
        return CsvUtil.getReader(config).read(file, StandardCharsets.UTF_8).getRows().stream()
                .map(CsvRow::getRawList)
                .map(row -> row.isEmpty() ? row : withoutBom(row))
                .collect(Collectors.toList());
    }

    private static List<String> withoutBom(List<String> row) {
        String first = row.get(0);
        if (first != null && first.startsWith("\uFEFF")) {
            row.set(0, first.substring(1));
        }
        return row;
    }

    /** Units of Keepa's US reports and what they become: header unit, new unit, factor. */
    private static final String[][] UNITS = {{"(in)", "(cm)", "2.54"}, {"(in³)", "(cm³)", "16.387064"},
            {"(lb)", "(g)", "453.59237"}};

    /** Converts the report next to its raw copy (KeepaUtils.sourceFileToConvertFile) and returns it. */
    public static File convertUnits(File source) {
        File dest = KeepaUtils.sourceFileToConvertFile(source);
        convertUnits(source, dest);
        return dest;
    }

    /**
     * Writes the report to dest with inches, cubic inches and pounds turned into centimetres, cubic
     * centimetres and grams (two decimals); the header names the new unit. Other columns, and
     * cells that are no number, are copied as they are; the source is left untouched.
     */
    public static void convertUnits(File source, File dest) {
        List<List<String>> rows = readCSVRows(source);
        if (!rows.isEmpty()) {
            List<String> header = rows.get(0);
            for (int i = 0; i < header.size(); i++) {
                for (String[] unit : UNITS) {
                    if (!header.get(i).endsWith(unit[0])) {
                        continue;
                    }
                    header.set(i, StringUtils.removeEnd(header.get(i), unit[0]) + unit[1]);
                    BigDecimal factor = new BigDecimal(unit[2]);
                    for (List<String> row : rows.subList(1, rows.size())) {
                        String cell = i < row.size() ? StringUtils.trimToEmpty(row.get(i)) : "";
                        if (cell.matches("-?\\d+(\\.\\d+)?")) {
                            BigDecimal value = new BigDecimal(cell).multiply(factor).setScale(2, RoundingMode.HALF_UP);
                            row.set(i, value.stripTrailingZeros().toPlainString());
                        }
                    }
                }
            }
        }
        writeCSV(rows, dest);
    }

    /** Puts a column in at the index: the header, and the same value in every row. */
    public static void addColumn(File file, String value, String header, int index) {
        List<List<String>> rows = readCSVRows(file);
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).add(index, i == 0 ? header : value);
        }
        writeCSV(rows, file);
    }

    /** Keeps only the columns of a product row (model.keepa.Column). */
    public static void removeExtraColumns(File file) {
        List<List<String>> rows = readCSVRows(file);
        if (rows.isEmpty()) {
            return;
        }
        List<Integer> kept = new ArrayList<>();
        for (int i = 0; i < rows.get(0).size(); i++) {
            if (Column.parse(rows.get(0).get(i)) != null) {
                kept.add(i);
            }
        }
        List<List<String>> result = new ArrayList<>();
        for (List<String> row : rows) {
            result.add(kept.stream().map(i -> i < row.size() ? row.get(i) : "").collect(Collectors.toList()));
        }
        writeCSV(result, file);
    }

    /** The distinct ASINs of the report, in their order. */
    public static Set<String> parseASINSet(File file) {
        Set<String> set = new LinkedHashSet<>();
        for (Map<Column, String> row : readRows(file)) {
            if (StringUtils.isNotBlank(row.get(Column.ASIN))) {
                set.add(row.get(Column.ASIN));
            }
        }
        return set;
    }

    /**
     * The rows of a report by ASIN. For the crawler the file is the reference market's report, so
     * its values go under the Ref columns; for the finder it is the market's listing, kept as it is.
     */
    public static Map<String, Map<Column, String>> parseRefASINMap(File file, ServiceType type) {
        Map<String, Map<Column, String>> map = new LinkedHashMap<>();
        for (Map<Column, String> row : readRows(file)) {
            String asin = row.get(Column.ASIN);
            if (StringUtils.isNotBlank(asin)) {
                map.put(asin, type == ServiceType.Crawler ? toRef(row) : row);
            }
        }
        return map;
    }

    /**
     * Joins the rows of base with the map by ASIN; a combined row holds the market's values and the
     * reference market's in the Ref columns. Crawler: base is the market's merged report, every row
     * is kept, with the Ref values the map has for it. Finder: base is the reference market's
     * report and the map the market's listing; only ASINs of the listing are kept.
     */
    public static List<Map<Column, String>> combineRefASIN(File base, Map<String, Map<Column, String>> refMap, ServiceType type) {
        List<Map<Column, String>> list = new ArrayList<>();
        for (Map<Column, String> row : readRows(base)) {
            Map<Column, String> ref = refMap.get(row.get(Column.ASIN));
            if (type == ServiceType.Finder) {
                if (ref == null) {
                    continue;
                }
                Map<Column, String> combined = new EnumMap<>(ref);
                combined.putAll(toRef(row));
                list.add(combined);
            } else {
                Map<Column, String> combined = new EnumMap<>(row);
                if (ref != null) {
                    combined.putAll(ref);
                }
                list.add(combined);
            }
        }
        return list;
    }

    /**
     * Merges the converted reports of the stores downloaded for these ASINs into one file under
     * data/merged/country/sellerType, columns as in the first report; null when there is none.
     */
    public static File mergeReports(List<String> asins, KeepaCountry country, BaseService service, Enums.SellerType sellerType) {
        List<Store> stores = ApplicationContext.getBean(DBManager.class).query(Store.class, Cnd.where("asin", "in", asins)
                .and("country", "=", country.name()).and("sellerType", "=", sellerType.name())
                .and("status", "=", Store.Status.Downloaded.getStatus()));
        List<List<String>> merged = new ArrayList<>();
        for (Store store : stores) {
            File file = KeepaUtils.sourceFileToConvertFile(store.sourceFile());
            if (!file.exists()) {
                service.warn("Report file not found: " + file.getAbsolutePath());
                continue;
            }
            List<List<String>> rows = readCSVRows(file);
            if (rows.isEmpty()) {
                continue;
            }
            if (merged.isEmpty()) {
                merged.add(rows.get(0));
            }
            List<Integer> indexes = merged.get(0).stream().map(rows.get(0)::indexOf).collect(Collectors.toList());
            for (List<String> row : rows.subList(1, rows.size())) {
                merged.add(indexes.stream().map(i -> i >= 0 && i < row.size() ? row.get(i) : "").collect(Collectors.toList()));
            }
            service.info(String.format("Merged report of %s: %d rows", store.getName(), rows.size() - 1));
        }
        if (merged.isEmpty()) {
            return null;
        }
        String name = String.format("%s-%s-%08x.csv", country.name(), sellerType.name(), new TreeSet<>(asins).toString().hashCode());
        File file = FileUtils.getFile(Enums.Dirs.Data.toPath(), "merged", country.name(), sellerType.name(), name);
        writeCSV(merged, file);
        return file;
    }

    /** The rows of a report, each by the columns its header names. */
    private static List<Map<Column, String>> readRows(File file) {
        List<List<String>> rows = readCSVRows(file);
        List<Map<Column, String>> list = new ArrayList<>();
        if (rows.isEmpty()) {
            return list;
        }
        List<Column> columns = rows.get(0).stream().map(Column::parse).collect(Collectors.toList());
        for (List<String> row : rows.subList(1, rows.size())) {
            Map<Column, String> map = new EnumMap<>(Column.class);
            for (int i = 0; i < columns.size() && i < row.size(); i++) {
                if (columns.get(i) != null) {
                    map.put(columns.get(i), row.get(i));
                }
            }
            list.add(map);
        }
        return list;
    }

    /** The values that have a Ref column, under it. */
    private static Map<Column, String> toRef(Map<Column, String> row) {
        Map<Column, String> ref = new EnumMap<>(Column.class);
        row.forEach((column, value) -> {
            if (column.ref() != null) {
                ref.put(column.ref(), value);
            }
        });
        return ref;
    }

    /** Writes the rows over the file. */
    private static void writeCSV(List<List<String>> rows, File file) {
        FileUtils.deleteQuietly(file);
        listToCSV(rows, file);
    }
}
