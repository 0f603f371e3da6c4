/*
 * Scrapes three paged stock tables (Buyback, InstituteHold, InstituteRating) with a browser
 * driver, turns each table row into an item object and uploads new items to a web API. Each pass
 * of run reloads config, starts the driver and walks every table from a fixed starting page down
 * to page 1, then waits before the next pass. Progress is kept in MySQL as ActionLog rows: one for
 * each finished page other than page 1, and one for each uploaded item keyed by its logId. A later
 * pass therefore skips finished pages and items already uploaded. JRJCrawler extends this class
 * and reuses saveItem, uploadItem and the config field.
 */
package org.selvevia.service.btimes;

import cn.hutool.core.date.DateTime;

import com.alibaba.fastjson.JSON;
import com.google.inject.Inject;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.selvevia.database.MySQLDBManager;
import org.selvevia.model.ActionLog;
import org.selvevia.model.Config;
import org.selvevia.model.ServiceOption;
import org.selvevia.model.WebApiResult;
import org.selvevia.model.btimes.eastmoney.Buyback;
import org.selvevia.model.btimes.eastmoney.EastMoney;
import org.selvevia.model.btimes.eastmoney.InstituteHold;
import org.selvevia.model.btimes.eastmoney.InstituteRating;
import org.selvevia.model.keepa.Option;
import org.selvevia.service.ApiRequest;
import org.selvevia.service.ApplicationContext;
import org.selvevia.service.BaseService;
import org.selvevia.utils.ConfigLoader;
import org.selvevia.utils.DateHelper;
import org.selvevia.utils.Exceptions;
import org.selvevia.utils.PageUtils;
import org.selvevia.utils.Tools;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.openqa.selenium.WebDriverException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The driver, isStop, the status messages (warn, error, positive) and the wait helpers used here
 * come from BaseService.
 */
public class EastMoneyCrawler extends BaseService {
    private final static Logger logger = LoggerFactory.getLogger(EastMoneyCrawler.class);

    @Inject
    private MySQLDBManager mysql;
    @Inject
    private ApiRequest apiRequest;

    /**
     * Fixed cutoff that crawlFromPage compares with each row's publish date.
     */
    private final static Date startDate = DateTime.of("2022-01-01", "yyyy-MM-dd");
    /**
     * Package-private and reassigned on every pass, by run here and by JRJCrawler's run;
     * uploadItem passes it with every API request.
     */
    Config config;

    @Override
    public <T extends ServiceOption> void run(T option) {
        // A WebDriverException in any of the three crawls abandons the rest of the pass. The loop
        // then starts over with a fresh config, and the page and item logs let it skip work
        // already done.
        while (!isStop()) {
            // read config
            config = new ConfigLoader().load("m.btimes", Config.class);
            // initialize driver
            startDriver();
            try {
                // The three crawls run in this fixed order. Other exceptions, such as the
                // BusinessException from crawlFromPage, are not caught here and leave run.
                crawlBuyback();
                crawlInstituteHold();
                crawlInstituteRating();

                warn("Crawling complete, wait for 1 hour");
                waitAndListenStatus(PageUtils.WaitTime.Shorter, 3600);
            } catch (WebDriverException e) {
                error("WebDriver error found, retry by restart driver: " + e.getMessage());
                restartDriver();
            }
        }
    }

    private void crawlBuyback() {
        // 162 is the page the descent starts from, so higher pages are never visited.
        crawlFromPage(Buyback.class, 162);
    }

    private void crawlInstituteHold() {
        crawlFromPage(InstituteHold.class, 660);
    }

    private void crawlInstituteRating() {
        crawlFromPage(InstituteRating.class, 108);
    }

    <T extends EastMoney> boolean uploadItem(T item) {
        // The upload table name is the simple class name, e.g. "Buyback". A failure is logged and
        // returns false, so saveItem writes no ActionLog and a later pass uploads the item again.
        String content = JSON.toJSONString(item);
        WebApiResult res = apiRequest.post("/stock/upload-item?table=" + item.getClass().getSimpleName(),
                content, config);
        // A null result and an unsuccessful result both count as a failed upload.
        if (res == null) {
            error("Unable to upload item: " + content);
            return false;
        }
        if (!res.success()) {
            String msg = String.format("Unable to upload item: %s -> %s",
                    content, res.getMessage());
            logger.error(msg);
            error(msg);
            return false;
        }
        positive("Item uploaded: " + item.getLogId());
        return true;
    }

    /**
     * Walks from the given page down to 1. Pages other than 1 that have a page log are skipped
     * without loading. Page 1 never gets a log, so it is loaded on every pass.
     */
    private <T extends EastMoney> void crawlFromPage(Class<T> clazz, int page) {
        // traverse pages
        while (page >= 1) {
            // For example, Buyback at page 162 gives the key east-money-Buyback-page-162.
            String pageKey = String.format("east-money-%s-page-%d",
                    clazz.getSimpleName(), page);
            if (page != 1) {
                // check if page already crawled (excluding 1st page)
                ActionLog pageLog = mysql.readById(pageKey, ActionLog.class);
                if (pageLog != null) {
                    page--;
                    continue;
                }
            }
            T row;
            try {
                // This instance only supplies the page URL and the header-to-field map; each table
                // row gets its own fresh instance below.
                row = clazz.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new Exceptions.BusinessException("Unable to create instance of: "
                        + clazz.getName());
            }
            String url = row.getUrlByPage(page);
            driver.get(url);
            // Waits before reading the rendered page source, which Jsoup then parses.
            PageUtils.WaitTime.Normal.execute();
            Document doc = Jsoup.parse(driver.getPageSource());
            // parse table
            Element tableElm = doc.selectFirst(".card_body>table");
            if (tableElm == null) {
                error("Unable to find results");
                // break ends the whole descent, so the lower pages wait for the next pass.
                break;
            }
            Map<String, String> columnMap = row.getColumnMap();
            // map header order with fieldName
            Map<String, Integer> headerMap = new HashMap<>();
            // Header cells are td elements under thead, and each cell's index is its column
            // position. For example, if the third header title maps to publishDate, headerMap gets
            // publishDate -> 2.
            Elements headTds = tableElm.select(">thead>tr>td");
            for (int i = 0; i < headTds.size(); i++) {
                String title = headTds.get(i).text().trim();
                if (columnMap.containsKey(title)) {
                    headerMap.put(columnMap.get(title), i);
                }
            }
            if (headerMap.size() == 0) {
                // Thrown when no header title is in the column map. It is not a
                // WebDriverException, so run does not catch it.
                throw new Exceptions.BusinessException("Unable to parse table headers");
            }
            // crawl each row
            Elements trElms = tableElm.select(">tbody>tr");
            // Stays true only if every saved row succeeded. The &= operator still calls saveItem
            // for every row, even after a failure.
            boolean saved = true;
            if (trElms.size() == 0) {
                error("No data found on page: " + page);
                break;
            }
            for (Element trElm : trElms) {
                try {
                    row = clazz.newInstance();
                } catch (InstantiationException | IllegalAccessException e) {
                    throw new Exceptions.BusinessException("Unable to create instance of: "
                            + clazz.getName());
                }
                Elements tdElms = trElm.select(">td");
                // A merged or placeholder row with fewer cells than the header is skipped.
                if (tdElms.size() < headTds.size()) {
                    continue;
                }
                // setValue
                for (String column : headerMap.keySet()) {
                    // headerMap holds indexes below headTds.size(), and the row has at least that
                    // many cells, so this get stays in range.
                    String value = tdElms.get(headerMap.get(column)).text().trim();
                    // set pubDate
                    if (StringUtils.equalsIgnoreCase("publishDate", column)) {
                        try {
                            // A parse failure is only logged, and pubDate keeps whatever the fresh
                            // instance held.
                            Date publishDate = DateUtils.parseDate(value, Locale.PRC,
                                    "yyyy-MM-dd");
                            row.pubDate(publishDate);
                        } catch (ParseException e) {
                            logger.error("Unable to parse date: {}", value, e);
                        }
                        continue;
                    }
                    // Every other mapped column is set by field name from the raw trimmed cell
                    // text.
                    Tools.setByField(row, column, value);
                }
                // filter by days difference
                if (DateHelper.daysBetween(row.pubDate(), startDate) > 0) {
                    // skip
                    continue;
                }
                // Rows reach here only when daysBetween(pubDate, startDate) is not positive.
                saved &= saveItem(row);
            }
            // The page is marked only after every row is saved. A failure partway through, or an
            // item whose upload failed, repeats the page, and the per-item logs in saveItem stop
            // duplicates.
            if (page != 1 && saved) {
                // set page log
                mysql.save(new ActionLog(pageKey), ActionLog.class);
            }
            // Pages skipped by their page log are decremented at the top of the loop instead.
            page--;
        }
    }

    <T extends EastMoney> boolean saveItem(T item) {
        // Items are deduplicated by logId. The log is written after a successful upload, so an item
        // is retried when its upload fails or the process stops between the two steps.
        String logId = item.getLogId();
        // check exist
        ActionLog log = mysql.readById(logId, ActionLog.class);
        // An item that is already logged counts as saved, so it does not block the page log.
        if (log != null) {
            return true;
        }
        // Each new item is marked 港股 just before upload; items already logged are left untouched.
        item.setEntityType("港股");
        if (!uploadItem(item)) {
            return false;
        }
        // set log
        mysql.save(new ActionLog(logId), ActionLog.class);
        return true;
    }

    public static void main(String[] args) {
        EastMoneyCrawler crawler = ApplicationContext.getBean(EastMoneyCrawler.class);
        // start runs before execute, and the process exits once execute returns.
        crawler.start();
        crawler.execute(new Option());
        System.exit(0);
    }
}
