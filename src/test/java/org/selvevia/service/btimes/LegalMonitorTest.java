/*
 * Starts LegalMonitor.main on a daemon thread and waits until no SearchResult lacks a clean title
 * and the thread is sleeping. It then checks the cleaned titles of two inserted rows. Rows already
 * waiting are read first and updated back afterwards, and the two test rows are deleted through a
 * separate Dao.
 */
package org.selvevia.service.btimes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.util.cri.IsNull;
import org.selvevia.database.MySQLDBManager;
import org.selvevia.model.btimes.legal.SearchResult;
import org.selvevia.service.ApplicationContext;

/**
 * The LegalMonitor command fills the clean title of every search result that has none, then
 * sleeps. Rows that were waiting before are put back as they were.
 */
class LegalMonitorTest {

    @Test
    void mainFillsMissingCleanTitles() throws Exception {
        MySQLDBManager mysql = ApplicationContext.getBean(MySQLDBManager.class);
        mysql.connect();
        Cnd missing = Cnd.where(new IsNull("cleanTitle"));
        List<SearchResult> waiting = mysql.query(SearchResult.class, missing);
        SearchResult noisy = result("https://test.example/legal-monitor/1", "星河科技澄清传闻 - 人民网");
        SearchResult clean = result("https://test.example/legal-monitor/2", "星河科技澄清传闻");
        Dao rows = BTTestSupport.dao(false);
        try {
            // A daemon thread lets the JVM exit after the test, with the monitor left sleeping.
            Thread monitor = new Thread(() -> LegalMonitor.main(new String[0]));
            monitor.setDaemon(true);
            monitor.start();
            // TIMED_WAITING is taken as the monitor's sleep after its pass, so both conditions
            // together mean the pass has finished.
            BTTestSupport.waitFor(() -> mysql.count(SearchResult.class, missing) == 0
                    && monitor.getState() == Thread.State.TIMED_WAITING, 30);
            // A title with a trailing " - " part and one without it must give the same clean
            // title.
            assertEquals("星河科技澄清传闻", mysql.readById(noisy.getLink(), SearchResult.class).getCleanTitle());
            assertEquals("星河科技澄清传闻", mysql.readById(clean.getLink(), SearchResult.class).getCleanTitle());
        } finally {
            rows.delete(noisy);
            rows.delete(clean);
            waiting.forEach(row -> mysql.update(row, SearchResult.class));
        }
    }

    private static SearchResult result(String link, String title) {
        SearchResult result = new SearchResult();
        result.setLink(link);
        result.setTitle(title);
        return ApplicationContext.getBean(MySQLDBManager.class).insert(result);
    }
}
