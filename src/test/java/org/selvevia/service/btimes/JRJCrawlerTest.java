/*
 * Runs JRJCrawler once against the dev database. It checks the InstituteRating items the pass
 * uploads, the error reported for a headline it cannot read, and the marks the pass leaves. Page
 * marks, headline link marks and InstituteRating marks are taken aside first and restored at the
 * end.
 */
package org.selvevia.service.btimes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.selvevia.model.ActionLog;
import org.selvevia.model.Message;
import org.selvevia.service.ApplicationContext;

import com.alibaba.fastjson2.JSONObject;

class JRJCrawlerTest {

    /**
     * One pass parses each headline of the list into a rating and uploads it; the headline no
     * pattern reads is reported and its link logged. Pages 4 to 10, past the stand-in's list, are
     * marked beforehand so the pass reads pages 1 to 3.
     */
    @Test
    void onePassUploadsParsedRatingsAndReportsUnreadableHeadline() throws Exception {
        Dao dao = BTTestSupport.dao(false);
        Cnd cnd = Cnd.where("id", "like", "jrj-page-%").or("id", "like", "http://hk.jrj.com.cn/%")
                .or("id", "like", "InstituteRating-%");
        List<ActionLog> saved = BTTestSupport.takeLogs(dao, cnd);
        // Pages 4 to 10 are pre-marked as done, which leaves only pages 1 to 3 for the pass to
        // read.
        for (int page = 4; page <= 10; page++) {
            dao.insert(new ActionLog("jrj-page-" + page));
        }
        int before = BTTestSupport.items("InstituteRating").size();
        try {
            BTTestSupport.StopPanel panel = BTTestSupport.onePass(ApplicationContext.getBean(JRJCrawler.class));
            List<JSONObject> items = BTTestSupport.items("InstituteRating");
            // toMap throws on a duplicate key, so this line also proves that each new item names a
            // different institute and that the 11 entries are 11 items.
            Map<String, JSONObject> byInstitute = items.subList(before, items.size()).stream()
                    .collect(Collectors.toMap(item -> item.getString("institute"), item -> item));
            assertEquals(11, byInstitute.size());
            assertEquals("450-480", byInstitute.get("瑞银").getString("targetPrice"));
            assertEquals("上调", byInstitute.get("瑞银").getString("targetPriceChange"));
            assertEquals("升12%", byInstitute.get("大摩").getString("targetPriceChange"));
            assertEquals("98.5", byInstitute.get("大摩").getString("targetPrice"));
            assertEquals("买入", byInstitute.get("花旗").getString("rating"));
            assertEquals("下调", byInstitute.get("花旗").getString("targetPriceChange"));
            assertEquals("增持", byInstitute.get("摩根大通").getString("rating"));
            assertEquals("72", byInstitute.get("摩根大通").getString("targetPrice"));
            // The unreadable headline, date suffix included, must be the only Error message.
            assertEquals(List.of("Unable to parse institute rating of: 港股收评：恒指收涨1.2% 科技股领涨2023-05-16"),
                    panel.texts(Message.Level.Error));
            // The unreadable headline's link is still logged, and page 3, the last page read, is
            // marked.
            assertNotNull(dao.fetch(ActionLog.class, "http://hk.jrj.com.cn/2023/05/16163056789.shtml"));
            assertNotNull(dao.fetch(ActionLog.class, "jrj-page-3"));
        } finally {
            BTTestSupport.restoreLogs(dao, cnd, saved);
        }
    }
}
