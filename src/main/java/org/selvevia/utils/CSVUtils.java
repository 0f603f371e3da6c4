package org.selvevia.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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
        CsvReadConfig config = CsvReadConfig.defaultConfig().setSkipEmptyRows(true);
        List<List<String>> rows = CsvUtil.getReader(config).read(file, StandardCharsets.UTF_8).getRows().stream()
                .map(CsvRow::getRawList)
                .map(row -> row.isEmpty() ? row : withoutBom(row))
                .collect(Collectors.toList());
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

    private static List<String> withoutBom(List<String> row) {
        String first = row.get(0);
        if (first != null && first.startsWith("\uFEFF")) {
            row.set(0, first.substring(1));
        }
        return row;
    }
}
