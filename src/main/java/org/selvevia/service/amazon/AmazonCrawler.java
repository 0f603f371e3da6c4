/*
 * Crawls Amazon product pages for a list of ASINs through a Selenium browser, caches the parsed
 * products in the database, and searches that cache by keyword. execute resets the run state and
 * calls _execute. For each ASIN, _execute either reuses a complete, unexpired stored record, or
 * loads the page through fetchDoc, parses it, retries Q&A separately if it is empty, and saves it.
 * fetchDoc calls initPage, which switches the site language once per country and records that in
 * config/lang.json. Results from execute, and from any search that finds products, go to
 * displayProducts, which fills the content panel and writes one HTML file per property.
 */
package org.selvevia.service.amazon;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.selvevia.database.DBManager;
import org.selvevia.model.Enums;
import org.selvevia.model.Exceptions;
import org.selvevia.model.amazon.Product;
import org.selvevia.model.amazon.Property;
import org.selvevia.model.keepa.KeepaCountry;
import org.selvevia.service.BaseService;
import org.selvevia.service.driver.WebDriverManager;
import org.selvevia.utils.AmazonPageUtils;
import org.selvevia.utils.Common;
import org.selvevia.utils.PageUtils;
import org.selvevia.utils.UITools;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.nutz.dao.Cnd;
import org.nutz.dao.util.cri.SqlExpressionGroup;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmazonCrawler extends BaseService {

    private static final Logger logger = LoggerFactory.getLogger(AmazonCrawler.class);

    @Inject
    private WebDriverManager webDriverManager;
    @Inject
    private DBManager dbManager;

    /**
     * Browser session opened at the start of _execute and reused by fetchDoc and requestQA; it is
     * null before the first run.
     */
    private WebDriver driver;
    /**
     * Set by stop() and checked only at the top of each loop pass in _execute, so the product in
     * progress finishes before the run aborts.
     */
    private boolean stop;
    private KeepaCountry country;

    /**
     * Marks that initPage already ran in this run. execute clears it, so lang.json is reread once
     * per run.
     */
    private boolean init = false;

    /**
     * Products gathered in the current run, both crawled ones and ones loaded from the database.
     */
    private List<Product> products;

    public void execute(List<String> asins, KeepaCountry country) {
        this.stop = false;
        this.country = country;
        this.init = false;
        this.products = new ArrayList<>();
        UITools.clearText(getContentPanel());
        try {
            UITools.clearText(getContentPanel());
            this._execute(asins);
        } catch (Exceptions.StopRunningException e) {
            error("Process stop");
        } catch (WebDriverException e) {
            logger.error("Fatal error: ", e);
            error("Chrome driver crash, please manually clear all drivers and retry: " + e.getMessage());
        } catch (Exception e) {
            logger.error("Fatal error: ", e);
            error("Fatal error found: " + e.getLocalizedMessage());
        } finally {
            // Clears the stop flag for the next run and shows whatever was collected, so a stopped
            // or failed run still displays its partial list.
            this.stop = false;
            savePanelText();
            displayProducts(this.products);
        }
    }

    private void _execute(List<String> asins) {
        int size = asins.size();
        positive(String.format("Found %d asins", size));
        // Starts a browser with the service profile at the start of every run.
        driver = webDriverManager.start(getProfile());
        for (int i = 0; i < size; i++ ) {
            if (stop) throw new Exceptions.StopRunningException();
            Product product = new Product();
            product.setAsin(asins.get(i));
            product.setCountry(country);
            product.formatId();
            Product record = dbManager.readById(product.getId(), Product.class);
            // A stored record is reused only when name, detail5, Q&A and reviews are all non-blank
            // and it is not expired. A missing record or any blank field triggers a full crawl and
            // a fresh save.
            if (record == null || StringUtils.isBlank(record.getName()) || StringUtils.isBlank(record.getDetail5()) ||
                    StringUtils.isBlank(record.getQa()) || StringUtils.isBlank(record.getReviews()) || record.expired()) {
                // The progress label uses the zero-based index, so the first of 10 ASINs shows as
                // 0/10 and the last as 9/10.
                String seq = String.format("%d/%d", i, size);
                product.setSeq(seq);
                Document doc = this.fetchDoc(product);
                this.parseProduct(product, doc);
                // If the product page gave no Q&A, the dedicated Q&A page is loaded once. The
                // product is added and saved either way.
                if (StringUtils.isBlank(product.getQa())) {
                    warn("Product Q&A not fetched, retry crawling");
                    this.requestQA(product);
                }
                info(String.format("Product info parsed: %s, (%s)", product.label(), product.getSeq()));
                this.products.add(product);
                this.saveToDB(product);
            } else {
                info(String.format("Found product info from database: %s, (%s)", product.label(), product.getSeq()));
                this.products.add(record);
            }
        }
        positive(String.format("%d products crawled", size));
    }

    /**
     * Loads the product's Q&A page in the same browser, waits briefly, and parses the Q&A list
     * into the product.
     */
    private void requestQA(Product product) {
        driver.get(product.qaUrl());
        PageUtils.WaitTime.Short.execute();
        Document doc = Jsoup.parse(driver.getPageSource());
        AmazonPageUtils.parseQAList(doc, product);
        info("Q&A parsed");
    }

    private Document fetchDoc(Product product) {
        info(String.format("Start crawling product: %s, (%s)", product.label(), product.getSeq()));
        driver.get(product.url());
        PageUtils.WaitTime.Short.execute();
        // initPage returns false right after switching the language, so the product page is loaded
        // again before parsing.
        if (!this.initPage()) {
            PageUtils.WaitTime.Short.execute();
            driver.get(product.url());
            PageUtils.WaitTime.Short.execute();
        }
        AmazonPageUtils.closeOverlay(driver);
        // Scrolls to the element with id cf-ask-cel before the page source is taken, so the
        // snapshot reflects the page after that scroll.
        PageUtils.scrollToElement(driver, By.id("cf-ask-cel"));
        return Jsoup.parse(driver.getPageSource());
    }

    /**
     * Returns true when the language is already handled, either earlier in this run or because
     * lang.json marks this country true. Otherwise it switches the site to English, marks the
     * country true in the file, and returns false so the caller reloads.
     */
    private boolean initPage() {
        if (init) {
            return true;
        }
        File file = FileUtils.getFile("config", "lang.json");
        HashMap<KeepaCountry, Boolean> langs = new HashMap<>();
        try {
            String content = FileUtils.readFileToString(file, Charset.defaultCharset());
            langs = JSONObject.parseObject(content, new TypeReference<HashMap<KeepaCountry, Boolean>>(){});
            if (langs.getOrDefault(country, false)) {
                init = true;
                return true;
            }
        } catch (IOException e) {
            // A missing or unreadable file leaves langs empty, so the code falls through to the
            // switch. The file is then written with this country added.
            logger.error("Unable to load lang config file: ", e);
        }
        warn("Page not initialized, start initialization");
        info("Switching language to English");
        AmazonPageUtils.switchToEnglish(driver, country);
        langs.put(country, true);
        try {
            FileUtils.writeStringToFile(file, JSON.toJSONString(langs), Charset.defaultCharset());
        } catch (IOException e) {
            logger.error("Unable to save langs to file: ", e);
        }
        // init is set after a switch too, so later products in the run skip the check and need no
        // further reload.
        init = true;
        return false;
    }

    private void saveToDB(Product product) {
        info(String.format("Start saving product to database: %s, (%s)", product.labelFull(), product.getSeq()));
        // Stamps the current time on the product before it is written.
        product.setDate(Calendar.getInstance().getTime());
        this.dbManager.save(product, Product.class);
    }

    private void parseProduct(Product product, Document doc) {
        AmazonPageUtils.parseName(doc, product);
        AmazonPageUtils.parseDetail5List(doc, product);
        AmazonPageUtils.parseQAList(doc, product);
        AmazonPageUtils.parseReviewList(doc, product);
        info(String.format("Product info crawled: %s, (%s)", product.label(), product.getSeq()));
    }

    @Override
    public void stop() {
        this.stop = true;
    }

    public void search(String keyword, KeepaCountry country) {
        UITools.clearText(getContentPanel());
        try {
            // Splits keywords on spaces; StringUtils.split leaves out empty tokens, so extra
            // spaces add no blank terms.
            List<String> keywords = Arrays.asList(StringUtils.split(keyword, " "));
            keywords.removeIf(String::isEmpty);
            List<Product> products = this._search(keywords, country);
            // An empty result reports an error and returns without writing files, though the
            // finally block still saves the panel text.
            if (products.size() == 0) {
                error("No product fond with the giving keywords: " + keyword);
                return;
            }
            this.displayProducts(products);
        } catch (Exception e) {
            logger.error("Fatal error: ", e);
            error("Fatal error found: " + e.getLocalizedMessage());
        } finally {
            savePanelText();
        }
    }

    private void displayProducts(List<Product> products) {
        // Collects, for each property, the HTML that formatSearchResult gathers across all
        // products; each entry becomes its own file.
        HashMap<Property, StringBuilder> all = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        for (Product product : products) {
            String asin = product.getAsin();
            sb.append("<p><b>").append(asin).append("</b></p>")
                    .append(product.formatSearchResult(Property.values(), all, asin))
                    .append("<br><hr>");
        }
        String content = sb.toString();
        getContentPanel().setText(content);
        File dir = null;
        // A random 32-character directory name keeps each display's files apart from earlier ones.
        // All property files share that directory, so the last returned parent is the one opened.
        String dirName = RandomStringUtils.randomAlphanumeric(32);
        for (Property property : all.keySet()) {
            dir = saveResultToFile(all.get(property).toString(), property, dirName);
        }
        // With no products, the map stays empty, dir stays null, and nothing is opened.
        if (dir != null) {
            Common.openFileOrDir(dir);
        }
    }

    private File saveResultToFile(String content, Property property, String dirName) {
        File file = Enums.Dirs.AmazonFile.toPath("search", dirName, property.fileName + ".html");
        try {
            FileUtils.writeStringToFile(file, content, Charset.defaultCharset());
        } catch (IOException e) {
            logger.error("Unable to write to file: {}", file.getAbsolutePath(), e);
        }
        // Returns the parent directory even if the write failed, so the caller may still open it.
        return file.getParentFile();
    }

    /**
     * Builds the condition: country equals the given country AND (1=0 OR (1=1 AND column LIKE each
     * keyword) for each property column). A product matches only when one column contains every
     * keyword. For keywords usb and cable, a name holding both matches, but usb in the name with
     * cable only in the reviews does not.
     */
    private List<Product> _search(List<String> keywords, KeepaCountry country) {
        Cnd cnd = Cnd.where("country", "=", country.name());
        // 1=0 and 1=1 are neutral seeds for the OR and AND chains. With no keywords, each inner
        // group is just 1=1, so every product of the country matches.
        SqlExpressionGroup exps = Cnd.exps("1", "=", 0);
        for (Property property : Property.values()) {
            SqlExpressionGroup expsInner = Cnd.exps("1", "=", 1);
            for (String q : keywords) {
                // Keywords go into the pattern unescaped, so a % or _ in a keyword acts as a LIKE
                // wildcard.
                expsInner.and(property.column, "LIKE", "%" + q + "%");
            }
            exps.or(expsInner);
        }
        cnd.and(exps);
        return dbManager.query(Product.class, cnd);
    }
}
