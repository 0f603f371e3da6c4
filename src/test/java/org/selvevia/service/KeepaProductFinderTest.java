/*
 * Runs KeepaProductFinder end to end in a temporary working folder. It copies the webdriver config
 * there, points user.dir at it, seeds one ActionLog and two CSV files, and runs the finder built
 * by a fresh Guice injector. It then checks the merged category JSON, the done mark, and that a
 * rerun skips a category already marked. The finally block closes the browser driver and puts
 * user.dir back.
 */
package org.selvevia.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.selvevia.database.DBManager;
import org.selvevia.model.ActionLog;
import org.selvevia.model.keepa.KeepaCountry;
import org.selvevia.service.driver.WebDriverManager;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.google.inject.Guice;
import com.google.inject.Injector;

/**
 * The finder against the Keepa stand-in, in a working folder of its own (config copied, its own
 * SQLite file, browser profile and data folders), through its own injector.
 */
class KeepaProductFinderTest {

    @TempDir
    Path root;

    @Test
    void finderCombinesDownloadedRangesIntoCategoryJsonAndSkipsDoneCategoriesOnRerun() throws Exception {
        String projectDir = System.getProperty("user.dir");
        Files.createDirectories(root.resolve("config"));
        Files.copy(Path.of(projectDir, "config", "webdriver.json"), root.resolve("config/webdriver.json"));
        // user.dir is switched before the injector is built, so the services it creates build
        // their paths under the temporary root, where the checks below look.
        System.setProperty("user.dir", root.toString());
        Injector injector = Guice.createInjector();
        try {
            DBManager dbManager = injector.getInstance(DBManager.class);
            // Kitchen is marked done up front, which is why no Kitchen.json exists afterwards.
            dbManager.save(new ActionLog("KeepaProductFinder-category-Kitchen"), ActionLog.class);
            // The whole Toys rank range is downloaded already: the JP listing and the US report.
            write("data/product-finder/JP/Toys-0-100000.csv", "Name,ASIN,Title,Sales Rank: Current,Buy Box: Current\n"
                    + "ProductFinder,B0TOYS0001,Block set,120,2980\nProductFinder,B0TOYS0002,Puzzle,340,1500\n");
            // The US row for B0TOYS0001 supplies rank 900 and buy box 19.99. The checks below read
            // these back as RefSalesRank and RefBuyBox on the JP row with the same ASIN.
            write("data/ref-products/US/Toys-0-100000.csv", "Locale,ASIN,Title,Sales Rank: Current,Buy Box: Current\n"
                    + "us,B0TOYS0001,Block set,900,19.99\nus,B0TOYS0002,,,\n");

            KeepaProductFinder finder = injector.getInstance(KeepaProductFinder.class);
            finder.execute(KeepaCountry.JP, KeepaCountry.US);

            File json = root.resolve("data/product-finder/JP/Toys.json").toFile();
            assertTrue(json.exists(), "Toys.json written");
            JSONArray rows = JSON.parseArray(Files.readString(json.toPath()));
            // There is one row per JP listing row, in listing order, and the first row keeps its
            // JP rank 120 beside the US rank 900.
            assertEquals(2, rows.size());
            assertEquals("B0TOYS0001", rows.getJSONObject(0).getString("ASIN"));
            assertEquals("120", rows.getJSONObject(0).getString("SalesRank"));
            assertEquals("900", rows.getJSONObject(0).getString("RefSalesRank"));
            assertEquals("19.99", rows.getJSONObject(0).getString("RefBuyBox"));
            assertNotNull(dbManager.readById("KeepaProductFinder-category-Toys", ActionLog.class));
            assertFalse(root.resolve("data/product-finder/JP/Kitchen.json").toFile().exists());

            // Deleting the JSON and running again proves the skip, because a category processed
            // anew would get its file written back.
            assertTrue(json.delete());
            finder.execute(KeepaCountry.JP, KeepaCountry.US);
            assertFalse(json.exists(), "a done category is skipped");
        } finally {
            // Closes the driver kept under KeepaCrawler's profile, then restores user.dir so later
            // tests see the project folder.
            injector.getInstance(WebDriverManager.class).closeDriver(new KeepaCrawler().getProfile());
            System.setProperty("user.dir", projectDir);
        }
    }

    private void write(String path, String text) throws Exception {
        Path file = root.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text, StandardCharsets.UTF_8);
    }
}
