/*
 * Drives a Selenium browser through the Keepa product viewer page to turn a file of ASINs into a
 * downloaded CSV report, and pushes parsed rows to a spreadsheet in chunks. requestRefReport is
 * the main path: it loads the viewer, checks the login state, waits for the ASIN import option and
 * picks a country through the language popup. It then uploads the file, waits for the listing to
 * finish loading, resets columns, exports, and polls the downloads directory for the resulting
 * CSV. Quota exhaustion, empty results and a stalled listing are read from page text and raised as
 * separate exceptions. Steps are paced by the fixed waits in PageUtils.WaitTime between clicks.
 */
package org.selvevia.service;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.selvevia.model.Enums;
import org.selvevia.model.Exceptions;
import org.selvevia.model.keepa.Column;
import org.selvevia.model.keepa.KeepaCountry;
import org.selvevia.utils.AppScriptUtils;
import org.selvevia.utils.KeepaUtils;
import org.selvevia.utils.PageUtils;
import org.selvevia.utils.RegexUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.EmptyFileFilter;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeepaBaseService extends BaseService {

    private static final Logger logger = org.slf4j.LoggerFactory.getLogger(KeepaBaseService.class);

    private static final String KEEPA_PRODUCT_VIEWER_URL = "https://keepa.com/#!viewer";

    /**
     * The currency switch lives inside the language popup, so the popup is opened first; the radio
     * with id 0currency-radio is chosen and then submitted.
     */
    void selectCurrency(WebDriver driver) {
        triggerLanguagePopup(driver);
        PageUtils.click(driver, By.className("switch__currency"));
        PageUtils.WaitTime.Shortest.execute();
        PageUtils.click(driver, By.id("0currency-radio"));
        PageUtils.click(driver, By.id("submitCurrency"));// Submit
        PageUtils.WaitTime.Shortest.execute();
    }

    /**
     * Polls up to four times (i runs 0 to 3) for the menu icon to be clickable, each check waiting
     * up to Short. It then clicks once whatever the polling result was.
     */
    private void triggerLanguagePopup(WebDriver driver) {
        By triggerBy = By.className("languageMenuImg");
        for (int i = 0; i <= 3; i++) {
            if (PageUtils.clickable(driver, triggerBy, PageUtils.WaitTime.Short)) {
                break;
            }
        }
        PageUtils.click(driver, triggerBy);
    }

    /**
     * Matches each span's "setting" attribute, case-insensitively, against country.no as a string
     * and clicks the first match. When nothing matches, the quota check runs first, so an
     * exhausted quota is reported as QuotaEndException rather than the generic BusinessException.
     */
    void selectCountry(WebDriver driver, KeepaCountry country) {
        info("Select country: " + country.name());
        triggerLanguagePopup(driver);
        WebElement domainsElm = driver.findElement(By.id("language_domains"));
        List<WebElement> elements = domainsElm.findElements(By.tagName("span"));
        for (WebElement element : elements) {
            if (StringUtils.equalsIgnoreCase(element.getAttribute("setting"), String.valueOf(country.no))) {
                info("Click country " + country.name());
                PageUtils.click(driver, element);
                PageUtils.WaitTime.Short.execute();
                return;
            }
        }
        if (quotaEnd(driver)) {
            throw new Exceptions.QuotaEndException();
        }
        throw new org.selvevia.utils.Exceptions.BusinessException("Unable to select country");
    }

    /**
     * Takes the first run of digits from the quota widget. NumberUtils.toInt yields 0 for a null,
     * empty or non-numeric match, so a widget such as "0" or one without digits counts as
     * exhausted. Otherwise the popup title decides. NoSuchElementException is a
     * WebDriverException, so a missing widget or title gives false.
     */
    boolean quotaEnd(WebDriver driver) {
        try {
            WebElement element = driver.findElement(By.id("widget__bucket_quota"));
            String num = RegexUtils.getMatched(element.getText(), "\\d+");
            if (NumberUtils.toInt(num) <= 0) {
                return true;
            }
            element = driver.findElement(By.id("popupTitle"));
            return StringUtils.containsIgnoreCase(element.getText(), "Quota exceeded");
        } catch (WebDriverException e) {
            return false;
        }
    }

    /**
     * Loops while the loading indicator is present, with each presence check waiting up to Short.
     * With reload true, a stalled listing is refreshed and the loop continues. With reload false,
     * it ends in NoProductLoadedException or PageStuckException. The existence check runs before,
     * inside and after the loop, so a "no products" message ends the wait early.
     */
    void waitForProductsListing(WebDriver driver, boolean reload) {
        checkProductExistence(driver);
        By by = By.className("loadingProgress");
        int i = 1;
        while (PageUtils.present(driver, by, PageUtils.WaitTime.Short)) {
            // i starts at 1, so the stall test first runs on the 100th pass and then on every
            // 100th after it.
            if (Math.floorMod(i++, 100) == 0) {
                if (productListingStuck(driver, by)) {
                    if (!reload) {
                        // A "no results" popup takes priority, so an empty result is not mistaken
                        // for a stall.
                        checkResults(driver);
                        warn("Product listing might stuck");
                        throw new Exceptions.PageStuckException("Product listing might stuck");
                    } else {
                        warn("Product listing might stuck, refresh and retry");
                        driver.navigate().refresh();
                    }
                }
            }
            checkProductExistence(driver);
        }
        checkProductExistence(driver);
    }

    /**
     * A missing popup is ignored; only matching title text throws.
     */
    void checkResults(WebDriver driver) {
        try {
            WebElement element = driver.findElement(By.id("popupTitle"));
            String text = element.getText();
            if (StringUtils.containsIgnoreCase(text, "No results found") || StringUtils.containsIgnoreCase(text, "No products")) {
                throw new Exceptions.NoProductLoadedException();
            }
        } catch (NoSuchElementException e) {}
    }

    /**
     * Reads the "x / y" progress text twice, with a Long wait between the reads. If the text
     * differs, for example "120 / 500" then "180 / 500", loading is still moving. A vanished
     * indicator or unreadable counter counts as not stuck.
     */
    private boolean productListingStuck(WebDriver driver, By by) {
        try {
            String res1 = fetchProductListingNumbers(driver, by);
            PageUtils.WaitTime.Long.execute();
            String res2 = fetchProductListingNumbers(driver, by);
            if (!StringUtils.equals(res1, res2)) {
                return false;
            }
            error("Product loading stuck");
            return true;
        } catch (NoSuchElementException | org.selvevia.utils.Exceptions.BusinessException e) {
            return false;
        }
    }

    /**
     * A blank match throws BusinessException, which productListingStuck catches and treats as not
     * stuck.
     */
    private String fetchProductListingNumbers(WebDriver driver, By by) {
        WebElement element = driver.findElement(by);
        String text = element.getText();
        String res = RegexUtils.getMatched(text, "(\\d+) / (\\d+)");
        if (StringUtils.isBlank(res)) {
            throw new org.selvevia.utils.Exceptions.BusinessException("Unable to fetch product listing numbers");
        }
        return res;
    }

    private void checkProductExistence(WebDriver driver) {
        try {
            WebElement element = driver.findElement(By.id("popupMessage"));
            String text = element.getText();
            if (StringUtils.containsIgnoreCase(text, "No products found for the given input")) {
                throw new Exceptions.NoProductLoadedException();
            }
        } catch (NoSuchElementException e) {}
    }

    /**
     * Resets every column, then opens the row tool and picks whatever entry is last in its menu.
     */
    void resetColumns(WebDriver driver) {
        clickToolbarItem(driver, "column");
        PageUtils.click(driver, By.className("reset-all"));
        clickToolbarItem(driver, "row");
        PageUtils.click(driver, By.cssSelector(".mdc-list-item:last-child"));
        PageUtils.WaitTime.Short.execute();
    }

    /**
     * Three attempts with no pause of its own between failed lookups, then one final attempt that
     * only logs on failure. Callers therefore carry on even when the toolbar item never appears.
     * Only NoSuchElementException is caught; other failures from the click propagate.
     */
    void clickToolbarItem(WebDriver driver, String name) {
        By by = By.cssSelector(".tool__" + name + " .trigger");
        int retryTimes = 3;
        for (int i = 0; i < retryTimes; i++) {
            try {
                WebElement element = driver.findElement(by);
                PageUtils.click(driver, element);
                PageUtils.WaitTime.Shorter.execute();
                return;
            } catch (NoSuchElementException e) {
                warn(String.format("Toolbar element(%s) not found, wait and retry: (%d/%d)", name, i + 1, retryTimes));
            }
        }
        try {
            WebElement element = driver.findElement(by);
            PageUtils.click(driver, element);
            PageUtils.WaitTime.Shorter.execute();
        } catch (NoSuchElementException e) {
            warn(String.format("Toolbar element(%s) not found after retry", name));
        }
    }

    /**
     * Deleting earlier download files first keeps waitForDownload from picking up a stale CSV.
     */
    void preDownload(WebDriver driver) {
        KeepaUtils.deleteDownloadFiles();
        clickToolbarItem(driver, "export");
        PageUtils.WaitTime.Short.execute();
        PageUtils.click(driver, By.id("allCh-radio"));
        PageUtils.click(driver, By.id("csv-radio")); // Check format
        PageUtils.click(driver, By.id("exportSubmit"));
        PageUtils.WaitTime.Short.execute();
    }

    /**
     * Makes up to 20 polls, each after a Short wait, searching the Downloads directory and its
     * subdirectories. It looks for non-empty files whose names contain the prefix and end in csv.
     * Zero-length files are skipped, so a download that has not yet been written does not count.
     * More than one match returns null with a warning, and 20 empty polls also return null.
     */
    File waitForDownload(String fileNamePrefix) {
        int retryTimes = 20;
        int times = 0;
        while (times < retryTimes) {
            PageUtils.WaitTime.Short.execute();
            Collection<File> listFiles = FileUtils.listFiles(
                Enums.Dirs.Downloads.toPath(),
                FileFilterUtils.and(
                    EmptyFileFilter.NOT_EMPTY,
                    new RegexFileFilter("(.*)" + fileNamePrefix + "(.*).csv$")
                ),
                DirectoryFileFilter.INSTANCE
            );
            int size = listFiles.size();
            if (size == 0) {
                times++;
                continue;
            }
            if (size > 1) {
                warn(String.format("Duplicated files detected: %s", JSON.toJSONString(listFiles)));
                return null;
            }
            return (File) listFiles.toArray()[0];
        }
        return null;
    }

    /**
     * A visible login box means the browser session is not logged in.
     */
    void checkKeepaLogin(WebDriver driver) {
        if (PageUtils.visible(driver, By.id("keepaBoxLogin"), PageUtils.WaitTime.Short)) {
            throw new Exceptions.KeepaLoginException();
        }
    }

    File requestRefReport(File asinFile, WebDriver driver, KeepaCountry country) {
        driver.get(KEEPA_PRODUCT_VIEWER_URL);
        PageUtils.WaitTime.Normal.execute();
        checkKeepaLogin(driver);
        By asinRadioBy = By.id("asinCh-radio");
        // The loop makes at most 20 presence checks. When i equals Math.round(20 / 2.0), which is
        // 10 (the eleventh miss), it refreshes the page instead of only warning. If the radio
        // never appears, the loop simply ends and the steps below still run.
        int times = 20;
        for (int i = 0; i < times; i++) {
            if (PageUtils.present(driver, asinRadioBy, PageUtils.WaitTime.Normal)) {
                break;
            }
            if (i == Math.round((double) times / 2)) {
                warn("ASIN radio not found, refresh and retry");
                driver.navigate().refresh();
                PageUtils.WaitTime.Normal.execute();
            } else {
                warn(String.format("ASIN radio not found, wait and retry: %d/%d", i + 1, times));
            }
        }
        selectCountry(driver, country);
        PageUtils.WaitTime.Short.execute();
        info("Select ASINs file");
        PageUtils.click(driver, asinRadioBy); // Click ASIN

        By inputFileBy = By.id("importInputFile");
        // The file input must be made visible before its value can be set to the absolute path of
        // the ASIN file.
        PageUtils.showElement(driver, "importInputFile");
        PageUtils.setValue(driver, inputFileBy, asinFile.getAbsolutePath());
        PageUtils.click(driver, By.id("includeInaccessibleAsins-checkbox"));
        PageUtils.WaitTime.Shortest.execute();
        info("Submit for list");
        PageUtils.click(driver, By.id("importSubmit"));
        PageUtils.WaitTime.Normal.execute();
        info("Waiting for product listing");
        waitForProductsListing(driver, false);
        PageUtils.WaitTime.Normal.execute();
        closeASINAlertForRefResult(driver);
        // A WebDriverException during the reset becomes QuotaEndException when the quota is shown
        // as spent; otherwise it is rethrown unchanged.
        try {
            resetColumns(driver);
        } catch (WebDriverException e) {
            if (quotaEnd(driver)) {
                throw new Exceptions.QuotaEndException();
            } else {
                throw e;
            }
        }
        // Waits for the listing again after the reset and checks quota before starting the export.
        waitForProductsListing(driver, false);
        if (quotaEnd(driver)) {
            throw new Exceptions.QuotaEndException();
        }
        info(String.format("Trigger reference (%s) report downloading", country.name()));
        return downloadRefReport(driver, country);
    }

    private File downloadRefReport(WebDriver driver, KeepaCountry country) {
        preDownload(driver);
        info(String.format("Waiting for reference (%s) products file downloading", country.name()));
        // The prefix must appear in the exported file's name for the download to be found.
        return waitForDownload("Product_Viewer");
    }

    /**
     * The overlay is closed only if it shows up within a Normal wait; its absence is not an error.
     */
    void closeASINAlertForRefResult(WebDriver driver) {
        By by = By.id("shareChartOverlay-close4");
        if (PageUtils.present(driver, by, PageUtils.WaitTime.Normal)) {
            PageUtils.click(driver, by);
        }
    }

    /**
     * Uploads in parts of at most 5000 rows, with num = ceil(size / 5000). For 12001 rows that
     * gives 3 parts: indexes 0 to 5000, 5000 to 10000 and 10000 to 12001. An empty list gives 0
     * parts but still logs completion. Parts are subList views, so dataList must not be
     * structurally changed while uploading.
     */
    void uploadToNewProductSheet(List<Map<Column, String>> dataList, KeepaCountry country, KeepaCountry toCountry) {
        int size = dataList.size();
        int maxEach = 5000;
        int num = new Double(Math.ceil(size * 1f / maxEach)).intValue();
        info("Upload product list divided into parts: " + num);
        for (int i = 0; i < num; i++) {
            int end = Math.min((i + 1) * maxEach, size);
            List<Map<Column, String>> part = dataList.subList(i * maxEach, end);
            if (part.size() == 0) {
                break;
            }
            info(String.format("Uploading %d products part %d", part.size(), i + 1));
            AppScriptUtils.appendToNewProductAnalyzeSheet(part, country, this, toCountry);
        }
        info("All products are uploaded!");
    }

    /**
     * Writes the list as fastjson JSON in UTF-8, replacing any existing file. Write failures are
     * logged and not rethrown.
     */
    void saveUploadedList(String filePath, List<Map<Column, String>> dataList) {
        File file = new File(filePath);
        try {
            FileUtils.writeStringToFile(file, JSON.toJSONString(dataList), "UTF-8");
        } catch (IOException e) {
            logger.error("Unable to write uploaded list to file: {}", filePath, e);
        }
    }

    public enum ServiceType {
        Crawler,
        Finder
    }

}
