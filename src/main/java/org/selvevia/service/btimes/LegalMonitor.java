/*
 * Repeatedly picks the companies crawled longest ago, searches each one on every search engine in
 * its own browser at the same time, and merges the results into the stored search results before
 * stamping the company's crawl date. run prepares the option, database and AI helper, then hands
 * control to loopExecute, which never returns. crawlList blocks until every company of a batch has
 * finished, so batches never overlap and driver ids 0 to n-1 are reused each round. The static
 * main instead keeps filling in missing clean titles of stored results, also without end.
 */
package org.selvevia.service.btimes;

import com.google.inject.Inject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javax.swing.SwingWorker;

import org.selvevia.database.MySQLDBManager;
import org.selvevia.model.Enums;
import org.selvevia.model.ServiceOption;
import org.selvevia.model.btimes.AIWriterOption;
import org.selvevia.model.btimes.legal.LegalCompany;
import org.selvevia.model.btimes.legal.SearchResult;
import org.selvevia.service.ApplicationContext;
import org.selvevia.utils.DateHelper;
import org.selvevia.utils.PageUtils;
import org.selvevia.utils.SearchUtils;
import org.selvevia.utils.UITools;
import org.apache.commons.lang3.StringUtils;
import org.nutz.dao.Cnd;
import org.nutz.dao.util.cri.IsNull;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LegalMonitor extends BTService {
    private static final Logger logger = LoggerFactory.getLogger(LegalMonitor.class);

    @Inject
    public MySQLDBManager mysql;
    /**
     * Set by run and read by loopExecute for the batch size; it stays null until run is called.
     */
    public AIWriterOption option;

    @Inject
    private AIHelper aiHelper;

    @Override
    public void run(ServiceOption option) {
        // The cast requires the caller to pass an AIWriterOption; any other ServiceOption throws
        // ClassCastException here.
        this.option = (AIWriterOption) option;
        this.option.setZhLang(true);
        mysql.connect();
        aiHelper.init(this, this.option);
        loopExecute();
    }

    private void loopExecute() {
        while (true) {
            listenStatus();
            info("Reading company list");
            // The first condition always holds, so every company matches. Ordering by crawlDate
            // ascending puts the least recently crawled first, and in MySQL null dates sort before
            // all others, so never-crawled companies come first.
            Cnd cnd = Cnd.where("1", "=", "1")
                    .or(new IsNull("crawlDate"));
            cnd.orderBy("crawlDate", "ASC");
            // Nutz limit(1, n) reads page 1 with page size n, so a batch holds at most the
            // configured number of concurrent jobs.
            cnd.limit(1, option.getConcurrentJobsNum());
            List<LegalCompany> companyList = mysql.query(LegalCompany.class, cnd, this);
            // After the wait the loop goes on with the empty list; crawlList then gets a latch of
            // zero and returns at once.
            if (companyList.isEmpty()) {
                info("All company are crawled");
                PageUtils.WaitTime.Long.execute();
            }
            info("Found company list, start crawling: " + companyList.size());
            listenStatus();
            crawlList(companyList);
            UITools.clearText(getContentPanel());
        }
    }

    /**
     * Starts one SwingWorker per company, using the list index as the driver id, and waits on a
     * latch sized to the list. Each worker counts down in its finally block, so a failed search
     * still releases the wait. An interrupt while waiting is only logged, and the method returns.
     */
    private void crawlList(List<LegalCompany> companyList) {
        int size = companyList.size();
        CountDownLatch latch = new CountDownLatch(size);

        for (int i = 0; i < size; i++) {
            final LegalCompany company = companyList.get(i);
            final int index = i;
            new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() throws Exception {
                    try {
                        listenStatus();
                        performSearch(company, index);
                    } catch (Exception e) {
                        logger.error("Found exception: {}", company.getName(), e);
                    } finally {
                        // The browser for this index is closed before the count-down, so it is
                        // closed before the next batch can start a browser under the same id.
                        closeDriver(index);
                        latch.countDown();
                    }
                    return null;
                }
            }.execute();

        }
        try {
            latch.await();
        } catch (InterruptedException e) {
            logger.error("Error: ", e);
        }
    }

    /**
     * Opens one browser for the company and runs every search engine in turn, collecting results
     * in a HashSet so results equal under SearchResult's equals are kept once. On a
     * WebDriverException the page is refreshed and the loop moves to the next engine, so that
     * engine gives no results this time. Results are saved even when the set is empty, which still
     * stamps the crawl date.
     */
    private void performSearch(LegalCompany company, int driverId) {
        listenStatus();
        info("Start driver: " + driverId);
        WebDriver driver = startDriver(driverId);
        listenStatus();

        Set<SearchResult> resultSet = new HashSet<>();
        info(String.format("Perform search of company: %s, driverId=%d", company.getName(), driverId));
        for (Enums.SearchEngine engine : Enums.SearchEngine.values()) {
            try {
                listenStatus();

                info(String.format("Start searching: company=%s, driverId=%d, engine=%s",
                        company.getName(), driverId, engine.name()));
                SearchUtils.searchCompany(driver, engine, company);

                listenStatus();

                info(String.format("Start crawling results: company=%s, driverId=%d, engine=%s",
                        company.getName(), driverId, engine));
                List<SearchResult> list = SearchUtils.crawlResult(
                        driver, engine, company.getName(), 5, -1, this);
                info(String.format("Crawled results: company=%s, driverId=%d, engine=%s, size=%d",
                        company.getName(), driverId, engine, list.size()));
                resultSet.addAll(list);
            } catch (WebDriverException e) {
                error("WebDriver error, retry by reloading: " + e.getMessage());
                driver.navigate().refresh();
                PageUtils.WaitTime.Normal.execute();
            }
        }

        info(String.format("Saving results: company=%s, driverId=%d, size=%s",
                company.getName(), driverId, resultSet.size()));
        saveResults(resultSet, company);

        positive(String.format("Saved results: company=%s, driverId=%d, size=%s",
                company.getName(), driverId, resultSet.size()));
    }

    /**
     * A result whose primary key already exists only gets its publish date or source filled in
     * where the stored value is missing; its other fields stay as stored. A new result gets the
     * company id and is inserted. The crawl date is stamped after all results, so an exception
     * thrown part way leaves it unchanged and the company is picked again in a later batch.
     */
    private void saveResults(Set<SearchResult> resultSet, LegalCompany company) {
        resultSet.forEach(result -> {
            SearchResult row = mysql.readById(result.getPK(), SearchResult.class, this);
            if (row != null) {
                // update publish date and source
                if (row.getPublishDate() == null && result.getPublishDate() != null) {
                    row.setPublishDate(result.getPublishDate());
                }
                if (StringUtils.isBlank(row.getSource()) && StringUtils.isNotBlank(result.getSource())) {
                    row.setSource(result.getSource());
                }
                mysql.update(row, SearchResult.class, this);
            } else {
                // set company id
                result.setCompanyId(company.getId());
                mysql.insert(result, this);
            }
        });
        company.setCrawlDate(DateHelper.nowDate());
        mysql.save(company, LegalCompany.class, this);
    }

    public static void main(String[] args) {
        LegalMonitor legalMonitor = ApplicationContext.getBean(LegalMonitor.class);
        legalMonitor.updateCleanTitle();
    }

    /**
     * The page counter only appears in the logs. The query always reads the first 100 rows with a
     * null clean title, since rows given a non-null one leave the filter. When none remain it
     * sleeps an hour, resets the counter and polls again.
     */
    private void updateCleanTitle() {
        mysql.connect();
        int page = 1;
        while (true) {
            Cnd cnd = Cnd.where(new IsNull("cleanTitle"));
            cnd.limit(1, 100);
            List<SearchResult> results = mysql.query(SearchResult.class, cnd);
            if (results.isEmpty()) {
                logger.info("Sleep for 1 hour");
                page = 1;
                PageUtils.WaitTime.OneHour.execute();
                continue;
            }
            for (SearchResult result : results) {
                String title = result.getTitle();
                String cleanTitle = SearchUtils.getCleanTitle(title);
                result.setCleanTitle(cleanTitle);
                if (!StringUtils.equals(title, cleanTitle)) {
                    logger.info("{} -> {}", title, cleanTitle);
                }
                mysql.update(result, SearchResult.class);
            }
            logger.info("Page: {}", page);
            page++;
        }
    }

}
