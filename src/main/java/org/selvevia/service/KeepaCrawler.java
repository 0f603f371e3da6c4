/*
 * Collects seller stores from Keepa pages for a list of ASINs through a Selenium-driven Chrome
 * session, downloads each store's seller report, and turns those reports into one upload. execute
 * is the entry point. _execute reads seller names already recorded in the sheet, gathers stores
 * per ASIN, and requests a report for each store. It records each store's Downloaded, Skipped or
 * Failed status in the database so a rerun can pass over finished work. It then merges the
 * reports, enriches them with reference-country data fetched in chunks of up to 10000 ASINs,
 * uploads the combined rows and appends the new seller names. The stop flag is shared by every
 * loop, and the same WebDriver is passed down through all page helpers.
 */
package org.selvevia.service;

import com.alibaba.fastjson.JSON;
import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.selvevia.database.DBManager;
import org.selvevia.model.Enums;
import org.selvevia.model.Exceptions;
import org.selvevia.model.Message;
import org.selvevia.model.keepa.Column;
import org.selvevia.model.keepa.KeepaCountry;
import org.selvevia.model.keepa.Store;
import org.selvevia.service.driver.WebDriverManager;
import org.selvevia.utils.AppScriptUtils;
import org.selvevia.utils.CSVUtils;
import org.selvevia.utils.KeepaUtils;
import org.selvevia.utils.PageUtils;
import org.selvevia.utils.Tools;
import org.selvevia.utils.UITools;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeepaCrawler extends KeepaBaseService {

    private static final Logger logger = LoggerFactory.getLogger(KeepaCrawler.class);

    @Inject
    private WebDriverManager webDriverManager;

    @Inject
    private DBManager dbManager;

    /**
     * Offers page for one product, formatted with the country number and the ASIN; crawlStores
     * opens it to list the sellers.
     */
    private static final String KEEPA_BASE_URL = "https://keepa.com/iframe_addon.html#%d-0-%s";
    /**
     * Seller page, formatted with the country number and the seller ID. parseStores also formats
     * it with an empty ID to get the prefix it strips from seller links.
     */
    private static final String KEEPA_REPORT_BASE_URL = "https://keepa.com/#!seller/%d-%s";
    /**
     * Starts true and is cleared by execute; stop() sets it again, and each loop that checks it
     * then throws StopRunningException.
     */
    private boolean stop = true;

    /**
     * Runs one whole crawl and turns each failure type into a panel message instead of passing it
     * on, so a stop, a missing Keepa login, a driver crash and any other error each end the run
     * with their own text.
     */
    public void execute(List<String> asins, KeepaCountry country, KeepaCountry refCountry, Enums.SellerType sellerType) {
        this.stop = false;
        try {
            // The panel is cleared first so that the text saved in the finally block covers only
            // this run.
            UITools.clearText(getContentPanel());
            _execute(asins, country, refCountry, sellerType);
        } catch (Exceptions.StopRunningException e) {
            error("Process stop");
        } catch (Exceptions.KeepaLoginException e) {
            // A failed Keepa login is reported with a message asking the user to log in to the
            // Keepa extension.
            error("请登录Keepa插件");
        } catch (WebDriverException e) {
            logger.error("Fatal error: ", e);
            error("Chrome driver crash, please manually clear all drivers and retry: " + e.getMessage());
        } catch (Exception e) {
            logger.error("Fatal error: ", e);
            error("Fatal error found: " + e.getLocalizedMessage());
        } finally {
            this.stop = false;
            // The panel log is saved whether the run finished, was stopped or failed.
            savePanelText();
        }

    }

    /**
     * Only sets the flag. Work in progress finishes its current step, and the next stop check
     * throws StopRunningException, which execute reports as a stop.
     */
    public void stop() {
        this.stop = true;
    }

    /**
     * Runs in two phases, collecting stores for every ASIN first and only then requesting reports.
     * The stop flag can therefore abort before any report is requested, and the merge and upload
     * run only after the request phase.
     */
    private void _execute(List<String> asins, KeepaCountry country, KeepaCountry refCountry, Enums.SellerType sellerType) {
        positive(String.format("Fetching skipped names of %s[%s]", country.name(), sellerType.name()));
        // Names already in the sheet are read once. They drop matching stores here and again later
        // when a store's name is only learned on its seller page.
        Set<String> skipNames = AppScriptUtils.readExistingSellerNames(country, sellerType);
        info("Found skipped names: " + skipNames.size());
        // A single browser session serves the store crawl, every report request and the reference
        // reports.
        WebDriver driver = this.webDriverManager.start(this.getProfile());
        PageUtils.WaitTime.Short.execute();
        positive(String.format("Crawling stores by %d ASINS", asins.size()));
        Map<String, Set<Store>> stores = new HashMap<>();
        for (String asin : asins) {
            if (this.stop) {
                throw new Exceptions.StopRunningException();
            }
            info(String.format("Crawling stores by ASIN: %s", asin));
            Set<Store> storeSet = crawlStores(driver, asin, country, sellerType);
            info("Remove crawled stores in Google Sheet");
            // Only stores that already have a name can match here. Stores built from an ID list
            // have a blank name and are checked again in requestReport after fixStoreName fills it
            // in.
            storeSet.removeIf(store -> skipNames.contains(store.getName()));
            // An ASIN whose stores were all filtered out gets no map entry, so it is not counted
            // in the n/size progress figures.
            if (storeSet.size() == 0) {
                warn("No store crawled with ASIN: " + asin);
                continue;
            }
            info(String.format("%d stores are crawled with ASIN: %s", storeSet.size(), asin));
            stores.put(asin, storeSet);
        }
        positive("Stores are crawled successfully");
        positive("Start report requesting");
        // Holds the names sent to the sheet at the end. It includes stores whose source file was
        // already on disk from an earlier run, as well as stores downloaded now.
        List<String> downloadedStores = new ArrayList<>();
        try {
            int size = stores.size();
            int n = 0;
            for (String asin : stores.keySet()) {
                if (this.stop) {
                    throw new Exceptions.StopRunningException();
                }
                n++;
                info("=================================");
                positive(String.format("Requesting reports of ASIN: %s (%d/%d)", asin, n, size));
                Set<Store> storeSet = stores.get(asin);
                int m = 0;
                for (Store store : storeSet) {
                    m++;
                    // A store can come from the local cache without a country, and requestReport
                    // parses this country to build its URL. The run's country is therefore filled
                    // in before the request.
                    if (StringUtils.isBlank(store.getCountry())) {
                        store.setCountry(country.name());
                    }
                    info("-----------------------------------");
                    positive(String.format("Requesting report of [%s]%s: (Store: %d/%d - ASIN: %d/%d)",
                            store.getId(), store.getName(), m, storeSet.size(), n, size));
                    if (this.stop) {
                        throw new Exceptions.StopRunningException();
                    }
                    // Stores whose ID fails the seller ID check are skipped before any database
                    // lookup or page load.
                    if (!Tools.isSellerId(store.getStoreId())) {
                        warn("Store ID invalid: " + JSON.toJSONString(store));
                        continue;
                    }
                    // The stored row decides the path. A downloaded row with its file on disk is
                    // finished or only converted. A downloaded row whose file is gone falls
                    // through and is requested again. A skipped row is passed over, a failed row
                    // is retried, and with no row an orphan file on disk is imported.
                    Store storeRow = dbManager.readById(store.getId(), Store.class);
                    if (storeRow != null) {
                        if (storeRow.downloaded()) {
                            if (skipNames.contains(store.getName())) {
                                warn(String.format("Skip report of [%s]%s due to exists in sheet already",
                                        store.getId(), store.getName()));
                                continue;
                            }
                            // A row saved under another ASIN is skipped when that ASIN is not in
                            // this run's list. When it is in the list, the existing download is
                            // reused for this ASIN.
                            if (!StringUtils.equals(storeRow.getAsin(), store.getAsin())) {
                                if (!asins.contains(storeRow.getAsin())) {
                                    warn("Skip store due to downloaded with asin not in list: " + storeRow.getAsin());
                                    continue;
                                } else {
                                    warn("Store downloaded with other asin in current list: " + storeRow.getAsin());
                                }
                            }
                            // The store counts as downloaded only when its source file is there.
                            // If the file is gone, the code falls through to a new request and the
                            // name is added on success.
                            File sourceFile = store.sourceFile();
                            if (sourceFile.exists()) {
                                downloadedStores.add(store.getName());
                                // A source file without its converted file gets only the unit
                                // conversion and column trim. The database status is not touched
                                // because the row already says Downloaded.
                                File convertedFile = KeepaUtils.sourceFileToConvertFile(sourceFile);
                                if (!convertedFile.exists()) {
                                    info("Convert dimension units from in/lb to cm/g");
                                    convertedFile = CSVUtils.convertUnits(sourceFile);
                                    positive("Report is converted to: " + convertedFile.getAbsolutePath());
                                    info(String.format("Remove extra columns from report file(%s)", convertedFile.getAbsolutePath()));
                                    CSVUtils.removeExtraColumns(convertedFile);
                                    continue;
                                } else {
                                    warn(String.format("Skip store [%s]%s due to downloaded already", store.getId(), store.getName()));
                                    continue;
                                }
                            } else {
                                warn("File not exists, retry downloading: " + sourceFile.getAbsolutePath());
                            }
                        }
                        // This check is reached for rows that were not downloaded and for
                        // downloaded rows whose file went missing.
                        if (storeRow.skipped()) {
                            warn(String.format("Skip store [%s]%s due to skipped last time", store.getId(), store.getName()));
                            continue;
                        }
                        if (storeRow.failed()) {
                            warn(String.format("Store [%s]%s failed last time, retry downloading", store.getId(), store.getName()));
                        }
                    } else {
                        // With no database row, a source file already at the store's path means an
                        // earlier run downloaded it but never saved the record. The file is
                        // processed and recorded instead of being fetched again.
                        File file = store.sourceFile();
                        if (file.exists()) {
                            info("File was downloaded but record not saved to database");
                            _handleDownloadedFile(store, file);
                            continue;
                        }
                    }
                    // Each flag tells the code after the loop whether to record a failure. A store
                    // that ends neither downloaded nor skipped is saved as Failed.
                    boolean downloaded = false;
                    boolean skipped = false;
                    // Up to three tries. A quota end waits, refreshes and steps i back so that the
                    // wait does not use up a try. For example, two quota waits followed by a
                    // download still count as only one try.
                    for (int i = 0; i < 3; i++) {
                        try {
                            downloaded = requestReport(driver, store, skipNames);
                            if (downloaded) {
                                downloadedStores.add(store.getName());
                            }
                            break;
                        } catch (Exceptions.PageStuckException | NoSuchElementException e) {
                            warn("Page stuck or element not loaded yet, retry requesting report");
                        } catch (Exceptions.ReportNotExistsException e) {
                            warn(String.format("Skip report of [%s]%s due to not exists",
                                    store.getId(), store.getName()));
                            store.setStatus(Store.Status.Skipped.getStatus());
                            dbManager.save(store, Store.class);
                            skipped = true;
                            break;
                        } catch (Exceptions.StoreNameExistsInSheetException e) {
                            warn(String.format("Skip report of [%s]%s due to exists in sheet already",
                                    store.getId(), store.getName()));
                            // The name was already in the sheet, so the store is saved as
                            // Downloaded without a file. It is then treated as done and not marked
                            // Failed, but it is not added to downloadedStores.
                            store.setStatus(Store.Status.Downloaded.getStatus());
                            dbManager.save(store, Store.class);
                            downloaded = true;
                            break;
                        } catch (WebDriverException e) {
                            // A driver error that is not a quota end uses up one of the three
                            // tries without waiting.
                            if (quotaEnd(driver)) {
                                warn("Quota end, wait for 1 minute and retry");
                                PageUtils.WaitTime.SuperLong.execute();
                                driver.navigate().refresh();
                                i--;
                            }
                        } catch (Exceptions.QuotaEndException e) {
                            warn("Quota end, wait for 1 minute and retry");
                            PageUtils.WaitTime.SuperLong.execute();
                            driver.navigate().refresh();
                            i--;
                        }
                    }
                    if (!downloaded) {
                        if (!skipped) {
                            store.setStatus(Store.Status.Failed.getStatus());
                            dbManager.save(store, Store.class);
                        }
                        error(String.format("Unable to download report of [%s]%s", store.getId(), store.getName()));
                    }

                }
            }

        } catch (Exceptions.QuotaEndException e) {
            warn("Quota end, stop crawling");
        }
        positive("Report request completed");
        // The merge and upload run only when at least one store was downloaded or already present
        // in this run.
        if (downloadedStores.size() == 0) {
            error("No record found, process finished.");
            return;
        }
        positive("Merging report files");
        // The merge is keyed by the full ASIN list, country and seller type, not by
        // downloadedStores, so it can include report files from earlier runs under the same keys.
        File distFile = CSVUtils.mergeReports(asins, country, this, sellerType);
        if (distFile == null) {
            error("Unable to merge reports of ASIN: " + asins);
            return;
        } else {
            positive("Merge files successfully to: " + distFile.getAbsolutePath());
        }
        info("Handling merged file...");
        handleMergedFile(country, refCountry, driver, distFile, sellerType);
        // Seller names are appended only after the merged data has been uploaded. If the merge
        // fails, the method returns early and no names are appended.
        if (!AppScriptUtils.appendSellers(downloadedStores, country, sellerType)) {
            error("Unable to append sellers to Google sheets: " + StringUtils.join(downloadedStores, ","));
        }
    }

    /**
     * Reads the ASINs from the merged file and fetches a reference-country report for them in
     * chunks of at most 10000. It parses the reports into one ASIN-keyed map, joins that map onto
     * the merged rows, saves the rows as JSON next to the merged file and uploads them.
     */
    private void handleMergedFile(KeepaCountry country, KeepaCountry refCountry, WebDriver driver, File mergedFile, Enums.SellerType sellerType) {
        info("Reading ASIN set from merged file");
        Set<String> asinSet = CSVUtils.parseASINSet(mergedFile);
        int size = asinSet.size();
        info("Read totally ASINs: " + size);
        info("Requesting Reference report");
        int maxEach = 10000;
        // Number of chunks, rounded up. For example, 25000 ASINs give ceil(2.5) = 3 chunks: 0 to
        // 10000, 10000 to 20000 and 20000 to 25000. Zero ASINs give zero chunks, so no report is
        // requested.
        int num = new Double(Math.ceil(size * 1.0f / maxEach)).intValue();
        info("ASIN list divided into parts: " + num);
        List<String> asinList = new ArrayList<>(asinSet);
        Map<String, Map<Column, String>> refASINMap = new HashMap<>();
        for (int i = 0; i < num; i++) {
            int end = Math.min((i + 1) * maxEach, size);
            List<String> subList = asinList.subList(i * maxEach, end);
            if (subList.size() == 0) {
                break;
            }
            String message = String.format("Uploading list: %s(%s/%s)", subList.size(), (i + 1), num);
            logger.info(message);
            info(message);
            // The chunk's ASINs are written one per line to a text file beside the merged file,
            // and this file is what requestRefReport uploads.
            File asinFile = FileUtils.getFile(mergedFile.getAbsolutePath() + "-asins-" + i + ".txt");
            try {
                FileUtils.writeStringToFile(asinFile, StringUtils.join(subList, "\n"), "UTF-8");
            } catch (IOException e) {
                error("Unable to save ASINs to file: " + e.getMessage());
                throw new org.selvevia.utils.Exceptions.BusinessException(e);
            }
            try {
                // The converted reference file is named by the merged file and the chunk index. If
                // it already exists, the download is skipped, so a rerun only fetches the chunks
                // that are missing.
                File convertedFile = FileUtils.getFile(Enums.Dirs.RefProducts.toPath(), country.name(), sellerType.name(), mergedFile.getName() + "-" + i + ".csv");
                File reportFile;
                if (!convertedFile.exists()) {
                    reportFile = requestRefReport(asinFile, driver, refCountry);
                    // A failed download skips only this chunk. Its ASINs get no reference data,
                    // but the other chunks and the upload still go ahead.
                    if (reportFile == null) {
                        error(String.format("Unable to download reference (%s) report file", refCountry.name()));
                        continue;
                    }
                    info(String.format("Reference report (%s) downloaded: %s", refCountry.name(), reportFile.getAbsolutePath()));
                    info(String.format("Convert units of reference (%s) report", refCountry.name()));
                    CSVUtils.convertUnits(reportFile, convertedFile);
                } else {
                    info(String.format("Unit converted reference (%s) product file found: %s", refCountry.name(), convertedFile.getAbsolutePath()));
                }
                info(String.format("Parse records from reference (%s) report", refCountry.name()));
                Map<String, Map<Column, String>> map = CSVUtils.parseRefASINMap(convertedFile, ServiceType.Crawler);
                if (map.size() > 0) {
                    // Later chunks overwrite earlier entries only for the same ASIN. Since the
                    // chunks come from one set, their keys do not overlap.
                    refASINMap.putAll(map);
                }
            } catch (Exceptions.NoProductLoadedException e) {
                error("No product found for the given ASINs");
            }
        }
        info(String.format("Found reference (%s) product records: %d", refCountry.name(), refASINMap.size()));
        info(String.format("Combine records from merged file and reference (%s) report", refCountry.name()));
        // Rows are combined even when refASINMap is empty, for example when every chunk failed, so
        // the upload still happens without reference columns.
        List<Map<Column, String>> dataList = CSVUtils.combineRefASIN(mergedFile, refASINMap, ServiceType.Crawler);
        info(String.format("Appending combined %d records to Google sheet", dataList.size()));
        saveUploadedList(mergedFile.getAbsolutePath() + ".json", dataList);
        uploadToNewProductSheet(dataList, country, null);
    }

    /**
     * Opens the seller page and waits for the tab bar. It fills in a missing store name, then
     * selects country, currency, the storefront tab and a row setting in up to four passes. It
     * then resets the columns and downloads. A missing report, a quota end or a stuck page is
     * signalled with an exception for the caller's retry loop.
     */
    private boolean requestReport(WebDriver driver, Store store, Set<String> skipNames) {
        KeepaCountry country = KeepaCountry.parse(store.getCountry());
        driver.get(String.format(KEEPA_REPORT_BASE_URL, country.no, store.getStoreId()));
        PageUtils.WaitTime.Normal.execute();
        int n = 1;
        while (true) {
            // On every 50th pass (n = 50, 100 and so on), the quota is checked and the page
            // refreshed, so a tab bar that never shows the expected text does not spin forever.
            if (Math.floorMod(n++, 50) == 0) {
                warn("Page not loaded, refresh and retry");
                if (quotaEnd(driver)) {
                    throw new Exceptions.QuotaEndException();
                }
                driver.navigate().refresh();
            }
            boolean tabLoaded;
            try {
                WebElement element = driver.findElement(By.id("icon-text-tab-bar"));
                String text = element.getText();
                if (StringUtils.containsIgnoreCase(text, "storefront")) {
                    tabLoaded = true;
                } else if (StringUtils.containsIgnoreCase(text, "seller metrics")) {
                    throw new Exceptions.ReportNotExistsException();
                } else {
                    // Any other tab text loops straight back with no wait. Only the refresh every
                    // 50 passes slows this case down.
                    continue;
                }
            } catch (NoSuchElementException e) {
                warn("Page not loaded, wait and retry");
                if (quotaEnd(driver)) {
                    throw new Exceptions.QuotaEndException();
                }
                // With no tab bar, a not-found notice on the page ends the wait as a missing
                // report instead of retrying.
                if (reportNotExists(driver)) {
                    throw new Exceptions.ReportNotExistsException();
                }
                PageUtils.WaitTime.Normal.execute();
                continue;
            }
            if (!tabLoaded) {
                if (quotaEnd(driver)) {
                    throw new Exceptions.QuotaEndException();
                } else {
                    throw new Exceptions.PageStuckException("");
                }
            }
            // Stores that came from an ID list reach this point with no name. Once the name is
            // read from the page it is checked against the sheet names, because _execute could not
            // filter them earlier.
            if (StringUtils.isBlank(store.getName())) {
                fixStoreName(driver, store);
                if (skipNames.contains(store.getName())) {
                    throw new Exceptions.StoreNameExistsInSheetException();
                }
            }

            boolean filtered = false;
            int times = 3;
            // The loop runs while i <= times, so the setup gets four passes, not three.
            for (int i = 0; i <= times; i++) {
                try {
                    getContentPanel().writeMessage(Message.info("Select country"));
                    selectCountry(driver, country);
                    getContentPanel().writeMessage(Message.info("Select Currency"));
                    selectCurrency(driver);
                    getContentPanel().writeMessage(Message.info("Click store front"));
                    clickStoreFront(driver);
                    getContentPanel().writeMessage(Message.info("Set filters"));
                    clickToolbarItem(driver, "row");
                    // Picks the last entry of the list that clicking the row toolbar item opens.
                    PageUtils.click(driver, By.cssSelector(".mdc-list-item:last-child"));

                    PageUtils.WaitTime.Short.execute();

                    filtered = true;
                    break;
                } catch (NoSuchElementException | TimeoutException | org.selvevia.utils.Exceptions.BusinessException e) {
                    if (quotaEnd(driver)) {
                        throw new Exceptions.QuotaEndException();
                    }
                    logger.error("Unable to prepare for downloading: ", e);
                    error(String.format("Unable to prepare for downloading, wait and retry (%d/%d): %s",
                            i + 1, times, e.getMessage()));
                    PageUtils.WaitTime.Short.execute();
                }
            }
            // Running out of setup passes returns false instead of throwing, so the caller records
            // the store as failed without trying again.
            if (!filtered) {
                error("Unable to set filters for requesting reports");
                return false;
            }
            break;
        }
        // The product listing is waited for before and after the column reset, so the download
        // starts only once the grid has settled.
        waitForProductsListing(driver, true);
        resetColumns(driver);
        waitForProductsListing(driver, true);
        if (quotaEnd(driver)) {
            throw new Exceptions.QuotaEndException();
        }
        info(String.format("Trigger download of [%s]%s", store.getId(), store.getName()));
        return download(driver, store);
    }

    /**
     * Leaves the name unchanged, possibly blank, when the page has no seller name element.
     */
    private void fixStoreName(WebDriver driver, Store store) {
        try {
            WebElement element = driver.findElement(By.id("sellerName"));
            store.setName(element.getText().trim());
        } catch (NoSuchElementException ignored) {
        }
    }

    /**
     * Recognizes the two not-found notices by their text. A page that lacks either element counts
     * as the report existing.
     */
    private boolean reportNotExists(WebDriver driver) {
        try {
            WebElement element = driver.findElement(By.className("text_long"));
            if (Tools.containsAny(element.getText(), "the seller does not exist", "not found")) {
                return true;
            }
            element = driver.findElement(By.className("paper"));
            return StringUtils.contains(element.getText(), "You can look up seller information through the");
        } catch (NoSuchElementException e) {
            return false;
        }
    }

    /**
     * waitForDownload returns a file whose name matches Seller_Overview. When it returns null the
     * report counts as not downloaded.
     */
    private boolean download(WebDriver driver, Store store) {
        preDownload(driver);
        info(String.format("Waiting for file download of [%s]%s", store.getId(), store.getName()));
        File file = waitForDownload("Seller_Overview");
        if (file == null) {
            error(String.format("File download fail: store=%s, asin=%s", store.getName(), store.getAsin()));
            return false;
        }
        return handleDownloadedFile(store, file);
    }

    /**
     * Moves the browser's download to the store's own source path before processing, so that later
     * runs find it through store.sourceFile(). If the move fails, the method returns false and the
     * file is not processed.
     */
    private boolean handleDownloadedFile(Store store, File file) {
        File newFile = store.sourceFile();
        try {
            newFile = Tools.moveFile(file, newFile);
            positive(String.format("Report of [%s]%s downloaded successfully: %s",
                    store.getId(), store.getName(), newFile.getAbsolutePath()));
            _handleDownloadedFile(store, newFile);
            return true;
        } catch (org.selvevia.utils.Exceptions.BusinessException e) {
            logger.error("Unable to move file {} to {}: ", file.getAbsolutePath(), newFile.getAbsolutePath(), e);
            error(String.format("Unable to move file to dir: %s", file.getName()));
            return false;
        }
    }

    /**
     * Adds a leading Name column holding the store name, writes a unit-converted copy and trims
     * that copy's columns. It then records the store as Downloaded, inserting a new row or
     * updating the existing one.
     */
    private void _handleDownloadedFile(Store store, File file) {
        info(String.format("Prepend store name(%s) to report file(%s)", store.getName(), file.getAbsolutePath()));
        // The name column is added to the source file itself before conversion, so the converted
        // copy carries the name as well.
        CSVUtils.addColumn(file, store.getName(), "Name", 0);
        info("Convert dimension units from in/lb to cm/g");
        File convertedFile = CSVUtils.convertUnits(file);
        positive("Report is converted to: " + convertedFile.getAbsolutePath());
        info(String.format("Remove extra columns from report file(%s)", convertedFile.getAbsolutePath()));
        CSVUtils.removeExtraColumns(convertedFile);
        store.setStatus(Store.Status.Downloaded.getStatus());
        Store row = dbManager.readById(store.getId(), Store.class);
        if (row == null) {
            dbManager.save(store, Store.class);
        } else {
            dbManager.update(store, Store.class);
        }
    }

    /**
     * Polls up to 40 times with short waits for the second tab in the tab bar. It clicks that tab
     * and checks that it became active, and a tab that stays inactive raises a quota end or a
     * business error.
     */
    private void clickStoreFront(WebDriver driver) {
        WebElement element = null;
        int times = 40;
        for (int i = 0; i < times; i++) {
            try {
                element = driver.findElement(By.cssSelector("#icon-text-tab-bar>a:nth-child(2)"));
                break;
            } catch (NoSuchElementException e) {
                PageUtils.WaitTime.Short.execute();
            }
        }
        if (element == null) {
            throw new org.selvevia.utils.Exceptions.BusinessException("Unable to select store front");
        }
        PageUtils.click(driver, element);
        PageUtils.WaitTime.Normal.execute();
        String classes = element.getAttribute("class");
        if (!StringUtils.containsIgnoreCase(classes, "mdc-tab--active")) {
            if (quotaEnd(driver)) {
                throw new Exceptions.QuotaEndException();
            }
            throw new org.selvevia.utils.Exceptions.BusinessException("Unable to select store front");
        }
    }

    /**
     * Takes stores from three sources in order. The first is a text file of seller IDs for the
     * ASIN under the seller-type data directory. The second is the local cache, and the last is
     * the live offers page, whose result is cached for later runs. An empty ID file falls through
     * to the cache.
     */
    private Set<Store> crawlStores(WebDriver driver, String asin, KeepaCountry country, Enums.SellerType sellerType) {
        File file = FileUtils.getFile(Enums.Dirs.Data.toPath(), sellerType.name(), asin + ".txt");
        if (file.exists()) {
            info(String.format("Found %s store files with given asin: %s", sellerType.name(), file.getAbsolutePath()));
            try {
                List<String> storeIds = FileUtils.readLines(file, "UTF-8");
                if (storeIds.size() > 0) {
                    Set<Store> stores = new HashSet<>();
                    for (String storeId : storeIds) {
                        // Stores built from the ID file have no name. fixStoreName reads it later
                        // from the seller page.
                        Store store = new Store();
                        store.setStoreId(storeId);
                        store.setAsin(asin);
                        store.setCountry(country.name());
                        store.setSellerType(sellerType.name());
                        store.generateId();
                        stores.add(store);
                    }
                    return stores;
                }
            } catch (IOException e) {
                logger.error("Unable to read asin file: {}", asin);
                throw new org.selvevia.utils.Exceptions.BusinessException(e);
            }
        }
        Set<Store> stores = KeepaUtils.findStoresFromLocal(asin, country, sellerType);
        if (CollectionUtils.isNotEmpty(stores)) {
            info(String.format("Found %s %s stores from local of ASIN: %s", country.name(), sellerType.name(), asin));
            stores.forEach(store -> {
                if (StringUtils.isBlank(store.getAsin())) {
                    store.setAsin(asin);
                }
                // A cached store without a seller ID takes its record ID as the seller ID.
                // generateId then rebuilds the ID with the current seller type.
                if (StringUtils.isBlank(store.getStoreId())) {
                    store.setStoreId(store.getId());
                }
                if (StringUtils.isBlank(store.getCountry())) {
                    store.setCountry(country.name());
                }
                store.setSellerType(sellerType.name());
                store.generateId();
            });
            return stores;
        }
        driver.get(String.format(KEEPA_BASE_URL, country.no, asin));
        PageUtils.WaitTime.Normal.execute();
        // Checks the Keepa login before the offers page is used. The KeepaLoginException caught in
        // execute stops the whole run.
        checkKeepaLogin(driver);
        // Up to four attempts. No active listing returns an empty set at once, and a seller type
        // that cannot be selected stops retrying with an empty set.
        for (int i = 0; i <= 3; i++) {
            stores = new HashSet<>();
            try {
                filterStores(driver, sellerType);
            } catch (Exceptions.NoActiveListingException e) {
                return new HashSet<>();
            } catch (Exceptions.SellerTypeNotAvailableException e) {
                error(String.format("Unable to select seller type of %s filter stores from ASIN %s: %s",
                        sellerType.name(), asin, e.getMessage()));
                break;
            }
            try {
                stores = parseStores(driver, asin, country, sellerType);
                if (stores.size() > 0) {
                    break;
                }
                info("Stores not found, retry waiting for page loading");
                PageUtils.WaitTime.Short.execute();
            } catch (WebDriverException e) {
                logger.error("Unable to parse stores: ", e);
                info("Stores not found, refresh page and retry...");
                driver.navigate().refresh();
                PageUtils.WaitTime.SuperLong.execute();
            }
        }
        // Only a non-empty result is cached, so an ASIN that found no stores is crawled again next
        // time.
        if (stores.size() != 0) {
            KeepaUtils.saveStoresToLocal(asin, stores, country, sellerType);
        }
        return stores;
    }

    /**
     * Opens the more tab and its second sub-tab, then ticks the seller-type box and the
     * historical-offers box. It retries up to 100 times on driver errors and refreshes the page on
     * attempts 6, 11, 16 and 31.
     */
    private void filterStores(WebDriver driver, Enums.SellerType sellerType) {
        int times = 100;
        for (int i = 0; i < times; i++) {
            try {
                PageUtils.click(driver, By.id("tabMore"));
                PageUtils.WaitTime.Normal.execute();
                PageUtils.click(driver, By.cssSelector("#more #tabHeadSub>.tabSubItem:nth-child(2)"));
                PageUtils.WaitTime.Normal.execute();
                try {
                    checkBox(driver, By.id(sellerType.id));
                } catch (org.selvevia.utils.Exceptions.BusinessException e) {
                    throw new Exceptions.SellerTypeNotAvailableException();
                }
                checkBox(driver, By.id("ft-includeHistoricalOffers"));
                info("Filter clicked");
                break;
            } catch (WebDriverException e) {
                // On each failure, a page with no offers, or a product page showing the no-data
                // notice, is treated as having no active listing.
                if (noActiveListing(driver) || asinTemporaryBlank(driver)) {
                    throw new Exceptions.NoActiveListingException();
                }
                warn(String.format("Filter element not found, wait and retry: %s/%s", i + 1, times));
                if (i == 5 || i == 10 || i == 15 || i == 30) {
                    driver.navigate().refresh();
                }
                PageUtils.WaitTime.Shortest.execute();
            }
        }
    }

    /**
     * Looks for a fixed notice text inside the product description frame. A missing frame counts
     * as not blank.
     */
    private boolean asinTemporaryBlank(WebDriver driver) {
        try {
            WebElement element = driver.findElement(By.id("productTableDescriptionIFrame"));
            return StringUtils.containsIgnoreCase(element.getText(), "亚马逊不提供此商品的任何数据");
        } catch (NoSuchElementException ignored) {
            return false;
        }
    }

    private boolean noActiveListing(WebDriver driver) {
        try {
            WebElement element = driver.findElement(By.id("offerGrid"));
            return StringUtils.containsIgnoreCase(element.getText(), "No active listing offers found");
        } catch (NoSuchElementException ignored) {
            return false;
        }
    }

    /**
     * Clicks only a box that is enabled and not yet checked, so a disabled or already checked box
     * is left alone without an error. After a click, a box that is still unchecked raises a
     * business error.
     */
    private void checkBox(WebDriver driver, By by) {
        WebElement element = driver.findElement(by);
        if (element.isEnabled() && !element.isSelected()) {
            PageUtils.click(driver, by);
            PageUtils.WaitTime.Shortest.execute();
            if (element.isSelected()) {
                return;
            } else {
                throw new org.selvevia.utils.Exceptions.BusinessException("Unable to check box: " + by.toString());
            }
        }
    }

    /**
     * Reads seller links from the offer grid while scrolling it down 400 pixels per pass, for at
     * most 20 passes. Each valid link becomes a store whose seller ID is the part of the link
     * after the country's report URL prefix.
     */
    private Set<Store> parseStores(WebDriver driver, String asin, KeepaCountry country, Enums.SellerType sellerType) {
        String listWrapperSelector = "#grid-wrapper-offer .ag-body-viewport";
        Long scrollTop = PageUtils.getScrollTop(driver, listWrapperSelector);
        Long scrollHeight = PageUtils.getScrollHeight(driver, listWrapperSelector);
        Set<Store> stores = new HashSet<>();
        String urlBase = String.format(KEEPA_REPORT_BASE_URL, country.no, "");
        for (int i = 0; i < 20; i++) {
            try {
                List<WebElement> elements = driver.findElements(By.cssSelector("div[col-id=sellerName]>span>a:first-child"));
                // An empty grid advances the counter twice, so waiting for rows uses up the 20
                // passes faster than scrolling does.
                if (elements.size() == 0) {
                    i++;
                    PageUtils.WaitTime.Short.execute();
                } else {
                    for (WebElement element : elements) {
                        String name = StringUtils.trim(element.getText());
                        if (StringUtils.isBlank(name)) {
                            warn(String.format("Store name not found from row: asin=%s", asin));
                            continue;
                        }
                        if (StringUtils.containsIgnoreCase(name, "just launched")) {
                            warn(String.format("Skip store due to just launched: asin=%s, name=%s", asin, name));
                            continue;
                        }
                        String url = element.getAttribute("href");
                        // The prefix is the report URL with an empty seller part. A link that does
                        // not start with it gives an empty ID, which the seller ID check then
                        // rejects.
                        String storeId = StringUtils.substringAfter(url, urlBase);
                        if (!Tools.isSellerId(storeId)) {
                            warn(String.format("Store ID not found: asin=%s, name=%s, url=%s", asin, name, url));
                            continue;
                        }
                        Store store = new Store();
                        store.setName(name);
                        store.setStoreId(storeId);
                        store.setAsin(asin);
                        store.setCountry(country.name());
                        store.setSellerType(sellerType.name());
                        store.generateId();
                        stores.add(store);
                    }
                    Long scrollTopNew = PageUtils.getScrollTop(driver, listWrapperSelector);
                    // Scrolling ends once the view is within 550 pixels of the height measured at
                    // the start. For example, with height 2000 and top 1500, 500 is left and the
                    // collected stores are returned.
                    if (scrollHeight - scrollTopNew <= 550) {
                        return stores;
                    }
                    PageUtils.elementBoxScrollBy(driver, listWrapperSelector, 400L);
                    scrollTopNew = PageUtils.getScrollTop(driver, listWrapperSelector);
                    // The new scroll position is compared with the position measured at the start.
                    // If they match, the grid did not move and the stores found so far are
                    // returned.
                    if (scrollTopNew.equals(scrollTop)) {
                        return stores;
                    }
                }
            } catch (NoSuchElementException e) {
                warn("Seller IDs not found, try scroll and wait.");
            }
        }
        return stores;
    }
}
