/*
 * Runs the PRNAsia crawler bean twice over the same feed and checks what each pass posts. The JVM
 * http proxy is taken from the webdriver config's proxy string. ActionLog rows whose id starts
 * with the prnasia.com URL are handed to BTTestSupport.takeLogs first and back to restoreLogs at
 * the end. A StopPanel is set as the crawler's content panel, and each pass is start followed by a
 * run that must end in StopRunningException. The first pass must post three articles, and the
 * second must post none and warn three times.
 */
package org.selvevia.service.btimes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.selvevia.model.ActionLog;
import org.selvevia.model.Exceptions;
import org.selvevia.model.Message;
import org.selvevia.service.ApplicationContext;
import org.selvevia.service.driver.WebDriverManager;
import org.selvevia.utils.ConfigLoader;

import com.alibaba.fastjson2.JSONObject;

class PRNAsiaCrawlerTest {

    /**
     * With the JVM's http proxy at the stand-in, a pass posts each feed item as an article whose
     * images point at the uploaded copies; the next pass skips them all.
     */
    @Test
    void postsNewItemsWithImagesThenSkipsThem() throws Exception {
        // The proxy is split on the colon, so it must read host:port to fill proxy[0] and
        // proxy[1].
        String[] proxy = new ConfigLoader().load("webdriver", WebDriverManager.WebDriverConfig.class).getProxy().split(":");
        System.setProperty("http.proxyHost", proxy[0]);
        System.setProperty("http.proxyPort", proxy[1]);
        Dao dao = BTTestSupport.dao(false);
        Cnd cnd = Cnd.where("id", "like", "http://www.prnasia.com/%");
        List<ActionLog> saved = BTTestSupport.takeLogs(dao, cnd);
        PRNAsiaCrawler crawler = ApplicationContext.getBean(PRNAsiaCrawler.class);
        BTTestSupport.StopPanel panel = new BTTestSupport.StopPanel(crawler);
        crawler.setContentPanel(panel);
        try {
            // Counting the articles first lets subList(before, size) hold only what this pass
            // posted, whatever was there already.
            int before = BTTestSupport.articles().size();
            crawler.start();
            assertThrows(Exceptions.StopRunningException.class, () -> crawler.run(null));
            List<JSONObject> articles = BTTestSupport.articles();
            List<JSONObject> posted = articles.subList(before, articles.size());
            assertEquals(3, posted.size());
            JSONObject second = posted.get(1);
            assertEquals("星河教育宣布新一轮股份回购计划", second.getString("title"));
            assertEquals("PR Newswire", second.getString("source"));
            assertEquals("2023-06-06 08:30:00", second.getString("date"));
            // Splitting on the upload path gives one more piece than there are matches, so length
            // - 1 == 2 means two image links point at uploaded copies.
            assertEquals(2, second.getString("content").split("/btimes/uploads/").length - 1);
            assertFalse(second.getString("content").contains("mma.prnasia.com"));

            // Emptying the panel's messages means the three skip warnings counted below come only
            // from the second pass.
            panel.messages.clear();
            crawler.start();
            assertThrows(Exceptions.StopRunningException.class, () -> crawler.run(null));
            assertEquals(articles.size(), BTTestSupport.articles().size());
            assertEquals(3, panel.texts(Message.Level.Warn).stream()
                    .filter(text -> text.startsWith("Skip article due to uploaded already")).count());
            // Three log rows for three articles shows the rerun logged nothing new.
            assertEquals(3, dao.count(ActionLog.class, cnd));
        } finally {
            // In finally, so the proxy settings do not carry into other tests and the saved log
            // rows go back even when an assert fails.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            BTTestSupport.restoreLogs(dao, cnd, saved);
        }
    }
}
