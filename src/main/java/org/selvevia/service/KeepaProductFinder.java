/*
 * Drives a browser through the Keepa product finder to download listing reports for each category
 * of a country, in rank ranges sized to stay under a per-listing product cap. For each range it
 * then downloads a report for the same ASINs in a reference country, and combines the two reports
 * into rows. execute wraps _execute and reports failures to the panel; _execute starts one driver
 * and hands it to fetchByCategory for every category in turn. Every report is saved as
 * category-from-to.csv and reused when present, so a rerun resumes after the highest finished
 * range. A category is marked done in the database only after all its ranges are handled.
 */
package org.selvevia.service;

import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.selvevia.database.DBManager;
import org.selvevia.model.ActionLog;
import org.selvevia.model.Enums;
import org.selvevia.model.Exceptions;
import org.selvevia.model.keepa.Category;
import org.selvevia.model.keepa.Column;
import org.selvevia.model.keepa.FinderResult;
import org.selvevia.model.keepa.KeepaCountry;
import org.selvevia.service.driver.WebDriverManager;
import org.selvevia.utils.CSVUtils;
import org.selvevia.utils.PageUtils;
import org.selvevia.utils.RegexUtils;
import org.selvevia.utils.Tools;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.EmptyFileFilter;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.ElementNotInteractableException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.UnreachableBrowserException;
import org.openqa.selenium.support.ui.Select;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeepaProductFinder extends KeepaBaseService {

    private static final Logger logger = LoggerFactory.getLogger(KeepaProductFinder.class);
    private static final String FINDER_URL = "https://keepa.com/#!finder";
    /**
     * tryRank stops widening a rank range once the finder's result count goes above this value,
     * and parseStep divides the category total by it.
     */
    private static final int MAX_PRODUCTS_PER_LISTING = 5000;
    /**
     * Sent by setFinderFilters as the upper bound of the buy box shipping field.
     */
    private static final int JP_BUY_BOX_MAX_PRICE = 4000;

    @Inject
    private WebDriverManager webDriverManager;
    @Inject
    private DBManager dbManager;

    /**
     * Each failure becomes a panel message instead of propagating, and savePanelText runs in
     * finally on success and failure alike. The catch-all Exception handler must stay last, or it
     * would swallow the more specific handlers above it.
     */
    public void execute(KeepaCountry country, KeepaCountry refCountry) {
        try {
            _execute(country, refCountry);
        } catch (Exceptions.KeepaLoginException e) {
            error("请登录Keepa插件");
        } catch (WebDriverException e) {
            logger.error("Fatal error: ", e);
            error("Chrome driver crash, please manually clear all drivers and retry: " + e.getMessage());
        } catch (Exception e) {
            logger.error("Fatal error: ", e);
            error("Fatal error found: " + e.getLocalizedMessage());
        } finally {
            savePanelText();
        }
    }

    public void _execute(KeepaCountry country, KeepaCountry refCountry) {
        // The browser is started with the profile of a new KeepaCrawler, not with this service's
        // getProfile(), which only keys the ActionLog records.
        WebDriver driver = webDriverManager.start(new KeepaCrawler().getProfile());
        PageUtils.WaitTime.Normal.execute();

        List<Category> categories = Category.getListByCountry(country);

        for (Category category : categories) {
            fetchByCategory(driver, category, country, refCountry);
        }
    }

    private void fetchByCategory(WebDriver driver, Category category, KeepaCountry country, KeepaCountry refCountry) {
        // The key joins the profile and the category name. It is saved only after the whole
        // category is processed, so an interrupted category has no record and resumes from its
        // files on disk instead.
        String categoryKey = getProfile() + "-category-" + category.name();
        ActionLog log = dbManager.readById(categoryKey, ActionLog.class);
        if (log != null) { // Category is already be fetched.
            warn("Category fetched already: " + category.name());
            return;
        }

        positive("Start fetching from category: " + category.name());

        // parseStep loads the finder page itself, so no navigation is needed before this call.
        int step = parseStep(driver, category, country);

        List<FinderResult> results = retrieveDownloadedFiles(category, country, refCountry);
        // Resume point: with files Toys-0-1200.csv and Toys-1200-2500.csv paired on disk, rank
        // starts at 2500, and at 0 when nothing is found.
        int rank = parseLastRankFromDownloadedFiles(results);

        List<Map<Column, String>> dataList = new ArrayList<>();
        // Each pass produces one range [start, rank]. The range is recorded in results only when
        // both the listing and the reference reports are obtained.
        while (rank < category.rank) {
            File file = null;
            int start = rank;
            int i = 0;
            try {
                while (true) {
                    // Retries can leave the browser on another page, so every attempt first
                    // returns to the finder URL.
                    if (!StringUtils.equalsIgnoreCase(driver.getCurrentUrl(), FINDER_URL)) {
                        driver.get(FINDER_URL);
                        PageUtils.WaitTime.Normal.execute();
                    }
                    try {
                        selectCountry(driver, country);
                        setFinderFilters(driver, category);
                    } catch (UnreachableBrowserException e) {
                        throw e;
                    } catch (WebDriverException e) {
                        warn("Unable to select country or set filters, reload page and retry");
                        driver.navigate().refresh();
                        PageUtils.WaitTime.Normal.execute();
                        continue;
                    }

                    // rank becomes the end of the new range, and the page is left filtered to
                    // [start, rank] for requestListing.
                    rank = tryRank(driver, rank, step, category);

                    try {
                        info(String.format("Requesting list of range: [%d, %d of %d]", start, rank, category.rank));
                        file = requestListing(driver, category, country, start, rank);
                        break;
                    } catch (UnreachableBrowserException e) {
                        throw e;
                    } catch (Exceptions.NoProductLoadedException e) {
                        // Allows three retries. The fourth failure ends the range as one with no
                        // report.
                        if (i++ >= 3) {
                            throw new Exceptions.ReportNotExistsException();
                        }
                        warn("No product found, retry requesting.");
                        closeASINAlertForRefResult(driver);
                        // Resetting rank to start makes tryRank recompute the range from scratch
                        // on the next attempt.
                        rank = start;
                    } catch (Exceptions.QuotaEndException e) {
                        warn("Quota end, wait for 1 minute and retry");
                        PageUtils.WaitTime.SuperLong.execute();
                        closeASINAlertForRefResult(driver);
                        rank = start;
                    } catch (WebDriverException e) {
                        // A generic driver error is retried only when the page shows the quota
                        // message; any other one ends the whole category run.
                        if (!quotaEnd(driver)) {
                            throw e;
                        }
                        warn("Quota end, wait for 1 minute and retry");
                        PageUtils.WaitTime.SuperLong.execute();
                        closeASINAlertForRefResult(driver);
                        rank = start;
                    } catch (Exceptions.PageStuckException e) {
                        warn("Page stuck, reload and retry requesting.");
                        driver.navigate().refresh();
                        PageUtils.WaitTime.Normal.execute();
                        rank = start;
                    }
                }
            } catch (Exceptions.ReportNotExistsException e) {
                error(String.format("Report not exists: [%s]%s - (%d, %d of %d)", country.name(), category.name(),
                        start, rank, category.rank));
                continue;
            }

            File convertedFile = requestRefProducts(driver, file, category, refCountry, start, rank);
            // The listing file stays on disk without a reference partner, so
            // retrieveDownloadedFiles will not pair it on a later run.
            if (convertedFile == null) {
                error(String.format("No reference product found: [%s]%s - (%d, %d of %d)", refCountry.name(),
                        category.name(), start, rank, category.rank));
                continue;
            }

            FinderResult result = new FinderResult();
            // Source holds the unit-converted reference report and reference holds the listing
            // file, the same mapping retrieveDownloadedFiles uses.
            result.setSource(convertedFile);
            result.setReference(file);
            result.setFrom(start);
            result.setTo(rank);
            results.add(result);
        }

        // Runs over ranges resumed from disk as well as the ones fetched in this call.
        for (FinderResult result : results) {
            Map<String, Map<Column, String>> map = CSVUtils.parseRefASINMap(result.getReference(),
                    ServiceType.Finder);
            info(String.format("Found reference (%s) product records: %d", refCountry.name(), map.size()));
            info(String.format("Combine records from merged file and reference (%s) report", refCountry.name()));
            List<Map<Column, String>> list = CSVUtils.combineRefASIN(result.getSource(), map, ServiceType.Finder);
            dataList.addAll(list);
        }

        // Saved before the empty check, so a category that yields no rows is also skipped on later
        // runs.
        dbManager.save(new ActionLog(categoryKey), ActionLog.class);
        if (dataList.size() == 0) {
            warn(String.format("Products not found in category: %s", category.name()));
            return;
        }
        info(String.format("Appending combined %d records to Google sheet", dataList.size()));
        // Output goes to ProductFinder/<country>/<category>.json.
        File jsonFile = FileUtils.getFile(Enums.Dirs.ProductFinder.toPath(), country.name(), category.name() + ".json");
        saveUploadedList(jsonFile.getAbsolutePath(), dataList);
    }

    private int parseLastRankFromDownloadedFiles(List<FinderResult> results) {
        if (results.size() == 0) {
            return 0;
        }

        int rank = 0;
        for (FinderResult result : results) {
            // The highest end wins, regardless of the order the files were listed in.
            rank = Math.max(rank, result.getTo());
        }
        return rank;
    }

    /**
     * Pairs converted listing files with converted reference files of the same name. Only
     * non-empty files named category-from-to.csv that exist in both country folders count.
     */
    private List<FinderResult> retrieveDownloadedFiles(Category category, KeepaCountry country, KeepaCountry refCountry) {
        List<FinderResult> results = new ArrayList<>();
        File path = FileUtils.getFile(Enums.Dirs.ProductFinder.toPath(), country.name());
        File refPath = FileUtils.getFile(Enums.Dirs.RefProducts.toPath(), refCountry.name());

        if (!path.exists() || !refPath.exists()) {
            return results;
        }

        // A null directory filter means subfolders, including the raw "source" folder, are not
        // searched.
        Collection<File> listFiles = FileUtils.listFiles(path, FileFilterUtils.and(
                EmptyFileFilter.NOT_EMPTY,
                new RegexFileFilter("^" + category.name() + "-(\\d+)-(\\d+).csv$")), null);
        Collection<File> listRefFiles = FileUtils.listFiles(refPath, FileFilterUtils.and(
                EmptyFileFilter.NOT_EMPTY,
                new RegexFileFilter("^" + category.name() + "-(\\d+)-(\\d+).csv$")), null);

        Map<String, File> refMap = new HashMap<>();
        for (File file : listRefFiles) {
            refMap.put(file.getName(), file);
        }

        for (File file : listFiles) {
            String name = file.getName();
            if (!refMap.containsKey(name)) {
                continue;
            }

            FinderResult result = new FinderResult();
            result.setSource(refMap.get(name));
            result.setReference(file);
            // The first two digit runs give the range, for example Toys-2500-3700.csv yields from
            // 2500 and to 3700.
            List<String> strings = RegexUtils.getMatchedList(name, "\\d+");
            result.setFrom(NumberUtils.toInt(strings.get(0)));
            result.setTo(NumberUtils.toInt(strings.get(1)));
            results.add(result);
        }
        return results;
    }

    /**
     * Returns the converted reference file at once if it exists. Otherwise it writes the listing's
     * ASINs to a text file beside it, downloads the reference report unless a raw copy is already
     * in the source folder, and converts its units. It returns null when the download yields no
     * file or no product loads.
     */
    private File requestRefProducts(WebDriver driver, File file, Category category, KeepaCountry refCountry,
                                    int from, int to) {
        String name = makeFileName(category, from, to);
        File convertedFile = FileUtils.getFile(Enums.Dirs.RefProducts.toPath(), refCountry.name(), name);
        if (convertedFile.exists()) {
            return convertedFile;
        }

        info("Reading ASIN set from file");
        Set<String> asinSet = CSVUtils.parseASINSet(file);
        info("Read totally ASINs: " + asinSet.size());
        // The ASIN list sits next to the listing file with the suffix -asins-.txt, and
        // requestRefReport uploads it.
        final File asinFile = FileUtils.getFile(file.getAbsolutePath() + "-asins-.txt");
        try {
            FileUtils.writeStringToFile(asinFile, StringUtils.join(asinSet, "\n"), "UTF-8");
        } catch (IOException e) {
            error("Unable to save ASINs to file: " + e.getMessage());
            throw new org.selvevia.utils.Exceptions.BusinessException(e);
        }

        try {
            if (!convertedFile.exists()) {
                File sourceFile = makeRefSourceFile(category, refCountry, from, to);
                if (!sourceFile.exists()) {
                    // Quota and page errors wait SuperLong and retry with no limit. Only an
                    // unreachable browser, a null download or a NoProductLoadedException leaves
                    // the loop.
                    while (true) {
                        try {
                            File tmpFile = requestRefReport(asinFile, driver, refCountry);
                            if (tmpFile == null) {
                                error(String.format("Unable to download reference (%s) report file", refCountry.name()));
                                return null;
                            } else {
                                // The raw report is moved into the source folder before
                                // conversion, so a failed conversion can reuse it next time.
                                Tools.moveFile(tmpFile, sourceFile);
                                info(String.format("Reference report (%s) downloaded: %s", refCountry.name(),
                                        sourceFile.getAbsolutePath()));
                                break;
                            }
                        } catch (Exceptions.QuotaEndException e) {
                            warn("Quota end, wait for 1 minute and retry");
                            PageUtils.WaitTime.SuperLong.execute();
                        } catch (UnreachableBrowserException e) {
                            throw e;
                        } catch (WebDriverException e) {
                            warn("Page error, wait for 1 minute and retry");
                            PageUtils.WaitTime.SuperLong.execute();
                        }
                    }
                }

                info(String.format("Convert units of reference (%s) report", refCountry.name()));
                CSVUtils.convertUnits(sourceFile, convertedFile);
            } else {
                info(String.format("Unit converted reference (%s) product file found: %s", refCountry.name(),
                        convertedFile.getAbsolutePath()));

            }
            info(String.format("Parse records from reference (%s) report", refCountry.name()));
            return convertedFile;
        } catch (Exceptions.NoProductLoadedException e) {
            error("No product found for the given ASINs");
            return null;
        }
    }

    /**
     * Applies the full rank range once to read the category's product total, then derives the
     * step. For example, a total of 12000 gives ceil(2.4) = 3 parts, and a category rank of 30000
     * gives 30000 / 15 = 2000. A zero total still counts as one part, giving rank / 5. The
     * division is integer division, so Math.round has nothing to round.
     */
    private int parseStep(WebDriver driver, Category category, KeepaCountry country) {
        driver.get(FINDER_URL);
        PageUtils.WaitTime.Normal.execute();
        selectCountry(driver, country);
        setFinderFilters(driver, category);
        applyRank(driver, 0, category.rank);
        int total = parseProductTotal(driver);
        int parts = (int) Math.ceil(total / (double) MAX_PRODUCTS_PER_LISTING);
        if (parts == 0) parts = 1;
        return Math.round(category.rank / (parts * 5));
    }

    /**
     * Clicking the result counter makes the page apply the current filters. A timeout or a
     * not-interactable element gets one retry after a short wait.
     */
    private void activateChanges(WebDriver driver) {
        try {
            PageUtils.click(driver, By.id("totalResultsQuery"));
        } catch (TimeoutException | ElementNotInteractableException e) {
            PageUtils.WaitTime.Short.execute();
            PageUtils.click(driver, By.id("totalResultsQuery"));
        }
        PageUtils.WaitTime.Short.execute();
    }

    private void applyRank(WebDriver driver, int from, int to) {
        PageUtils.setValue(driver, By.id("numberFrom-SALES_current"), String.valueOf(from));
        PageUtils.setValue(driver, By.id("numberTo-SALES_current"), String.valueOf(to));
        activateChanges(driver);
        PageUtils.WaitTime.Short.execute();
    }

    /**
     * Widens [start, rank] by step until the result count exceeds MAX_PRODUCTS_PER_LISTING or rank
     * reaches the category rank. For example, with start 0 and step 2000, counts of 3000, 4800 and
     * 5200 at 2000, 4000 and 6000 move rank back to 4000. If the very first step already exceeds
     * the cap, it is kept so that progress is made. The last step can pass category.rank.
     */
    private int tryRank(WebDriver driver, int rank, int step, Category category) {
        int start = rank;
        while (rank < category.rank) {
            rank += step;
            applyRank(driver, start, rank);

            int productsNum = parseProductTotal(driver);
            if (productsNum > MAX_PRODUCTS_PER_LISTING) {
                if (rank != start + step) {
                    rank -= step;
                }
                break;
            }
        }
        // The page still shows the last range tried, so the chosen range is applied again.
        applyRank(driver, start, rank);
        return rank;
    }

    private int parseProductTotal(WebDriver driver) {
        WebElement element = driver.findElement(By.id("totalResultsQuery"));
        // Thousands separators are removed before the first digit run is taken. Text without
        // digits parses as 0.
        String text = StringUtils.remove(element.getText(), ",");
        String numText = RegexUtils.getMatched(text, "\\d+");
        return NumberUtils.toInt(numText);
    }

    /**
     * Reuses the converted listing if present. Otherwise it downloads the raw report into the
     * source folder only when no raw copy exists, prepends a Name column set to ProductFinder, and
     * converts dimension units. A QuotaEndException here is caught by fetchByCategory, which
     * retries the range.
     */
    private File requestListing(WebDriver driver, Category category, KeepaCountry country, int from, int to) {
        String name = makeFileName(category, from, to);
        File convertedFile = FileUtils.getFile(Enums.Dirs.ProductFinder.toPath(), country.name(), name);
        if (convertedFile.exists()) {
            logger.warn("Converted file exists: {}", convertedFile.getAbsolutePath());
            return convertedFile;
        }

        File sourceFile = makeSourceFile(category, country, from, to);

        if (!sourceFile.exists()) {
            PageUtils.click(driver, By.id("filterSubmit"));
            waitForProductsListing(driver, false);

            resetColumns(driver);
            waitForProductsListing(driver, false);

            if (quotaEnd(driver)) {
                throw new Exceptions.QuotaEndException();
            }

            // checkResults runs only after the quota check. The caller relies on it for
            // NoProductLoadedException and PageStuckException.
            checkResults(driver);

            info(String.format("Waiting for file download: [%s]%s - (%d, %d of %d)", country.name(), category.name(),
                    from, to, category.rank));
            download(driver, sourceFile);

            info("Prepend column to report file");
            CSVUtils.addColumn(sourceFile, "ProductFinder", "Name", 0);
        }

        info("Convert dimension units from in/lb to cm/g");
        CSVUtils.convertUnits(sourceFile, convertedFile);

        positive(String.format("Report of [%s]%s downloaded successfully: %s", country.name(), category.name(),
                convertedFile.getAbsolutePath()));

        return convertedFile;
    }

    private void setFinderFilters(WebDriver driver, Category category) {
        // The root category is chosen by its code value. The fixed numbers below set upper limits
        // on the package dimension and weight fields.
        Select categorySelect = new Select(driver.findElement(By.id("singleChoice-rootCategory")));
        categorySelect.selectByValue(category.code);

        PageUtils.setValue(driver, By.id("numberTo-packageDimension"), String.valueOf(6834));
        PageUtils.setValue(driver, By.id("numberTo-packageWeight"), String.valueOf(1360));
        PageUtils.setValue(driver, By.id("numberTo-BUY_BOX_SHIPPING_current"), String.valueOf(JP_BUY_BOX_MAX_PRICE));

        activateChanges(driver);
    }

    private void download(WebDriver driver, File sourceFile) {
        preDownload(driver);
        // Waits for a downloaded file whose name contains Product_Finder. If none arrives, the
        // range is reported as missing and skipped by fetchByCategory.
        File file = waitForDownload("Product_Finder");
        if (file == null) {
            throw new Exceptions.ReportNotExistsException();
        }

        Tools.createDirsIfNotExists(sourceFile);
        Tools.moveFile(file, sourceFile);
    }

    /**
     * Raw reports live in a "source" subfolder, which keeps them out of retrieveDownloadedFiles'
     * non-recursive listing.
     */
    private File makeSourceFile(Category category, KeepaCountry country, int from, int to) {
        String name = makeFileName(category, from, to);
        return FileUtils.getFile(Enums.Dirs.ProductFinder.toPath(), country.name(), "source", name);
    }

    private File makeRefSourceFile(Category category, KeepaCountry country, int from, int to) {
        String name = makeFileName(category, from, to);
        return FileUtils.getFile(Enums.Dirs.RefProducts.toPath(), country.name(), "source", name);
    }

    /**
     * Produces names such as Toys-0-1200.csv, and the resume logic parses the two numbers back out
     * of them.
     */
    private String makeFileName(Category category, int from, int to) {
        return String.format("%s-%d-%d.csv", category.name(), from, to);
    }

    /**
     * Runs the finder for Japan with the United States as the reference country, using the bean
     * from ApplicationContext.
     */
    public static void main(String[] args) {
        ApplicationContext.getBean(KeepaProductFinder.class).execute(KeepaCountry.JP, KeepaCountry.US);
    }
}
