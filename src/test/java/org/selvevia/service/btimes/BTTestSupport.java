package org.selvevia.service.btimes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.impl.NutDao;
import org.nutz.dao.impl.SimpleDataSource;
import org.selvevia.model.ActionLog;
import org.selvevia.model.Config;
import org.selvevia.model.ConnectionConfig;
import org.selvevia.model.Message;
import org.selvevia.service.BaseService;
import org.selvevia.ui.panel.ContentPanel;
import org.selvevia.utils.ConfigLoader;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

/**
 * What the database and BT site tests share: a Dao, the dev database's ActionLog rows they set aside and put back, what
 * the BT site stand-in keeps, and a panel that stops the service once its pass is complete.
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
