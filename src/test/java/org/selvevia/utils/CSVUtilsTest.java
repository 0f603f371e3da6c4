package org.selvevia.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.selvevia.model.keepa.Column;
import org.selvevia.service.KeepaBaseService.ServiceType;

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
        assertEquals(List.of("B000000001", "Pan, 2 pieces", "25.4", "1638.71", "1133.98", "29.99"), List.copyOf(rows.get(0).values()));
        assertEquals(List.of("B000000002", "Kettle", "", "-", "453.59", "15"), List.copyOf(rows.get(1).values()));
        assertEquals(text, Files.readString(source.toPath()));

        // A report in cm and g already (the JP listing) comes out the same.
        CSVUtils.convertUnits(dest, dir.resolve("again.csv").toFile());
        assertEquals(rows, CSVUtils.readCSVToList(dir.resolve("again.csv").toFile()));
    }

    @Test
    void finderCombinesListingRowsWithReferenceValuesOfTheirASINs() throws Exception {
        File listing = write("listing.csv", "Name,ASIN,Sales Rank: Current,Buy Box: Current,Package: Weight (g),Locale\n"
                + "ProductFinder,B000000001,120,2980,500,jp\n"
                + "ProductFinder,B000000002,340,1500,200,jp\n");
        File reference = write("reference.csv", "ASIN,Title,Sales Rank: Current,Buy Box: Current,Package: Weight (g)\n"
                + "B000000002,Kettle,9000,12.5,210\n"
                + "B000000001,,,,\n"
                + "B000000009,Other,5,1,1\n");

        Map<String, Map<Column, String>> map = CSVUtils.parseRefASINMap(listing, ServiceType.Finder);
        List<Map<Column, String>> rows = CSVUtils.combineRefASIN(reference, map, ServiceType.Finder);

        assertEquals(2, rows.size());
        Map<Column, String> kettle = rows.get(0);
        assertEquals("B000000002", kettle.get(Column.ASIN));
        assertEquals("340", kettle.get(Column.SalesRank));
        assertEquals("1500", kettle.get(Column.BuyBox));
        assertEquals("9000", kettle.get(Column.RefSalesRank));
        assertEquals("12.5", kettle.get(Column.RefBuyBox));
        assertEquals("210", kettle.get(Column.RefWeight));
        assertNull(kettle.get(Column.Title));
        assertEquals("", rows.get(1).get(Column.RefSalesRank));
        assertEquals("2980", rows.get(1).get(Column.BuyBox));
    }

    @Test
    void crawlerKeepsEveryMergedRowAndAddsTheReferenceValuesFound() throws Exception {
        File merged = write("merged.csv", "Name,ASIN,Buy Box: Current\nShop A,B000000001,19.99\nShop B,B000000002,5\n");
        File reference = write("ref.csv", "Locale,ASIN,Buy Box: Current,Sales Rank: Current\njp,B000000002,800,77\n");

        Map<String, Map<Column, String>> map = CSVUtils.parseRefASINMap(reference, ServiceType.Crawler);
        List<Map<Column, String>> rows = CSVUtils.combineRefASIN(merged, map, ServiceType.Crawler);

        assertEquals(2, rows.size());
        assertEquals("19.99", rows.get(0).get(Column.BuyBox));
        assertFalse(rows.get(0).containsKey(Column.RefBuyBox));
        assertEquals("Shop B", rows.get(1).get(Column.Name));
        assertEquals("5", rows.get(1).get(Column.BuyBox));
        assertEquals("800", rows.get(1).get(Column.RefBuyBox));
        assertEquals("77", rows.get(1).get(Column.RefSalesRank));
    }
}
