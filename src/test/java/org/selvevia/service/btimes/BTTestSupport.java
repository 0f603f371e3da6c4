package org.selvevia.service.btimes;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.jsoup.Jsoup;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.impl.NutDao;
import org.nutz.dao.impl.SimpleDataSource;
import org.selvevia.model.ActionLog;
import org.selvevia.model.Config;
import org.selvevia.model.ConnectionConfig;
import org.selvevia.model.Exceptions;
import org.selvevia.model.Message;
import org.selvevia.model.keepa.Option;
import org.selvevia.service.ApplicationContext;
import org.selvevia.service.BaseService;
import org.selvevia.service.driver.WebDriverManager;
import org.selvevia.ui.panel.ContentPanel;
import org.selvevia.utils.ConfigLoader;
import org.selvevia.utils.Tools;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

/**
 * What the tests share: a Dao, waiting for a condition or a tab's text, the dev database's
 * ActionLog rows they set aside and put back, what the BT site stand-in keeps, and one pass of a BT site crawler.
 */
public class BTTestSupport {

    /** A Dao of its own on the live or the dev database, apart from the program's managers. */
    public static Dao dao(boolean live) {
        ConnectionConfig c = new ConfigLoader().load((live ? "live/" : "dev/") + "mysql", ConnectionConfig.class);
        SimpleDataSource ds = new SimpleDataSource();
        ds.setJdbcUrl(String.format("jdbc:mariadb://%s:%d/%s", c.getHost(), c.getPort(), c.getDatabase()));
        ds.setUsername(c.getUser());
        ds.setPassword(c.getPassword());
        return new NutDao(ds);
    }

    /** Waits up to the seconds for the condition, and fails if it does not come. */
    public static void waitFor(BooleanSupplier condition, int seconds) {
        for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++) {
            Tools.sleep(100, TimeUnit.MILLISECONDS);
        }
        assertTrue(condition.getAsBoolean(), "not met in " + seconds + " seconds");
    }

    /** How many times the tab's text holds the part. */
    public static int count(ContentPanel content, String part) {
        Document document = content.getDocument();
        try {
            return document.getText(0, document.getLength()).split(Pattern.quote(part), -1).length - 1;
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Removes the rows the condition selects and gives them back, to restore afterwards. */
    static List<ActionLog> takeLogs(Dao dao, Cnd cnd) {
        List<ActionLog> saved = dao.query(ActionLog.class, cnd);
        dao.clear(ActionLog.class, cnd);
        return saved;
    }

    static void restoreLogs(Dao dao, Cnd cnd, List<ActionLog> saved) {
        dao.clear(ActionLog.class, cnd);
        saved.forEach(dao::insert);
    }

    static List<JSONObject> items(String table) throws IOException {
        Config config = new ConfigLoader().load("m.btimes", Config.class);
        String body = Jsoup.connect(config.getBaseUrl() + "/stock/items?table=" + table).ignoreContentType(true)
                .execute().body();
        return JSON.parseObject(body).getList("data", JSONObject.class);
    }

    static List<JSONObject> articles() throws IOException {
        BTService site = new BTService();
        site.init("btimes");
        Map<String, String> cookies = site.adminCookies;
        String body = Jsoup.connect(site.config.getBaseUrl() + "/admin/articles").cookies(cookies)
                .ignoreContentType(true).execute().body();
        return JSON.parseObject(body).getList("data", JSONObject.class);
    }

    /** One headless pass of the crawler, which ends in a stop; its messages come back. */
    static StopPanel onePass(BaseService crawler) {
        StopPanel panel = new StopPanel(crawler);
        crawler.setContentPanel(panel);
        Option option = new Option();
        option.setHeadless(true);
        try {
            crawler.start();
            assertThrows(Exceptions.StopRunningException.class, () -> crawler.execute(option));
        } finally {
            ApplicationContext.getBean(WebDriverManager.class).closeDriver(crawler.getProfile() + "-headless");
        }
        return panel;
    }

    /** Keeps the messages; "Crawling complete" stops the service. */
    static class StopPanel extends ContentPanel {
        final List<Message> messages = new ArrayList<>();
        private final BaseService service;

        StopPanel(BaseService service) {
            this.service = service;
        }

        @Override
        public void writeMessage(Message message) {
            messages.add(message);
            if (message.getText().startsWith("Crawling complete")) {
                service.stop();
            }
        }

        List<String> texts(Message.Level level) {
            return messages.stream().filter(m -> m.getLevel() == level).map(Message::getText).toList();
        }
    }
}
