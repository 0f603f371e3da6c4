/*
 * Runs EastMoneyCrawler twice against the dev database and the site named in m.btimes. The first
 * pass runs with the configured API key swapped, so its uploads are refused; the second runs
 * normally. The ActionLog rows the condition selects are taken out beforehand and put back at the
 * end. Item counts per table are read first, so the items uploaded afterwards can be sliced off
 * the end of each list.
 */
package org.selvevia.service.btimes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.selvevia.model.ActionLog;
import org.selvevia.service.ApplicationContext;

import com.alibaba.fastjson2.JSONObject;

class EastMoneyCrawlerTest {

    private static final String[] TABLES = {"Buyback", "InstituteHold", "InstituteRating"};

    /**
     * A pass whose uploads are refused marks no item and no page. One pass walks each table's
     * stand-in pages down to 1 (the seed marks the pages above), uploads the rows dated from
     * 2022-01-01 on, skips the older ones, and marks page 2 but not page 1.
     */
    @Test
    void onePassUploadsRowsFrom2022AndMarksPages() throws Exception {
        Dao dao = BTTestSupport.dao(false);
        // Selects the per-item marks of the three tables plus every table's page-1 and page-2
        // marks; after the refused pass none of these may exist.
        Cnd cnd = Cnd.where("id", "like", "Buyback-%").or("id", "like", "InstituteHold-%")
                .or("id", "like", "InstituteRating-%").or("id", "like", "east-money-%-page-1")
                .or("id", "like", "east-money-%-page-2");
        List<ActionLog> saved = BTTestSupport.takeLogs(dao, cnd);
        int[] before = new int[TABLES.length];
        for (int i = 0; i < TABLES.length; i++) {
            before[i] = BTTestSupport.items(TABLES[i]).size();
        }
        Path settings = Path.of("config", "m.btimes.json");
        String text = Files.readString(settings);
        try {
            // The inner finally restores the real key before any assertion, so the second pass and
            // later tests upload normally.
            Files.writeString(settings, text.replace("standin-api-key", "revoked-api-key"));
            try {
                BTTestSupport.onePass(ApplicationContext.getBean(EastMoneyCrawler.class));
            } finally {
                Files.writeString(settings, text);
            }
            assertEquals(0, dao.count(ActionLog.class, cnd));

            BTTestSupport.StopPanel panel = BTTestSupport.onePass(ApplicationContext.getBean(EastMoneyCrawler.class));
            for (int i = 0; i < TABLES.length; i++) {
                List<JSONObject> items = BTTestSupport.items(TABLES[i]);
                // This relies on new items following the earlier ones, so the slice starting at
                // before[i] is exactly what this pass uploaded.
                List<JSONObject> uploaded = items.subList(before[i], items.size());
                assertEquals(6, uploaded.size(), TABLES[i]);
                assertTrue(uploaded.stream().allMatch(item -> item.getString("publishDate").compareTo("2022-01-01") >= 0
                        && "港股".equals(item.getString("entityType"))));
                assertNotNull(dao.fetch(ActionLog.class, "east-money-" + TABLES[i] + "-page-2"));
                assertNull(dao.fetch(ActionLog.class, "east-money-" + TABLES[i] + "-page-1"));
            }
            assertTrue(BTTestSupport.items("InstituteRating").stream()
                    .anyMatch(item -> "2022-01-01".equals(item.getString("publishDate"))));
            // 18 equals six uploads in each of three tables, which matches one Positive message
            // per upload.
            assertEquals(18, panel.texts(org.selvevia.model.Message.Level.Positive).size());
        } finally {
            BTTestSupport.restoreLogs(dao, cnd, saved);
        }
    }
}
