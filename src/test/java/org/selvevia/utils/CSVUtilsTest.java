/*
 * Checks CSVUtils.convertUnits on a small report in a temporary folder. Inch columns become
 * centimetres, cubic inches become cubic centimetres and pounds become grams, with the headers
 * renamed to match. Other columns, blanks and dashes pass through unchanged. It also checks that
 * the source file stays untouched, that a destination inside a missing subfolder is written, and
 * that converting the output a second time changes nothing.
 */
package org.selvevia.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CSVUtilsTest {

    @TempDir
    Path dir;

    private File write(String name, String text) throws Exception {
        File file = dir.resolve(name).toFile();
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
        return file;
    }

    @Test
    void convertUnitsTurnsInchesAndPoundsIntoCentimetresAndGramsAndLeavesTheRest() throws Exception {
        String text = "ASIN,Title,Package: Length (in),Package: Dimension (in³),Package: Weight (lb),Buy Box: Current\n"
                + "B000000001,\"Pan, 2 pieces\",10,100,2.5,29.99\n"
                + "B000000002,Kettle,,-,1,15\n";
        File source = write("source.csv", text);
        File dest = dir.resolve("US/converted.csv").toFile();

        CSVUtils.convertUnits(source, dest);

        List<Map<String, String>> rows = CSVUtils.readCSVToList(dest);
        assertEquals(List.of("ASIN", "Title", "Package: Length (cm)", "Package: Dimension (cm³)", "Package: Weight (g)", "Buy Box: Current"),
                List.copyOf(rows.get(0).keySet()));
        // 10 in × 2.54 = 25.4 cm; 100 in³ × 16.387064 ≈ 1638.71 cm³; 2.5 lb × 453.59237 ≈ 1133.98
        // g, all rounded to two places. The quoted title keeps its comma.
        assertEquals(List.of("B000000001", "Pan, 2 pieces", "25.4", "1638.71", "1133.98", "29.99"), List.copyOf(rows.get(0).values()));
        // An empty length stays empty, a dash stays a dash, and 1 lb gives 453.59 g.
        assertEquals(List.of("B000000002", "Kettle", "", "-", "453.59", "15"), List.copyOf(rows.get(1).values()));
        assertEquals(text, Files.readString(source.toPath()));

        // A report in cm and g already (the JP listing) comes out the same.
        CSVUtils.convertUnits(dest, dir.resolve("again.csv").toFile());
        // The converted headers no longer name inches or pounds, so a second pass must leave every
        // row the same.
        assertEquals(rows, CSVUtils.readCSVToList(dir.resolve("again.csv").toFile()));
    }
}
