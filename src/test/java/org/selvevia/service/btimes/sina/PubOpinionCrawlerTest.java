/*
 * Runs PubOpinionCrawler.main with no arguments twice while capturing System.out, then checks the
 * Feed and FeedContent rows left behind. The first run must print sina-broken and end with Done.
 * Feeds are fetched by newsId with the sina- prefix, and each one's FeedContent is fetched by the
 * feed's id as text. The second run must print no Duplicate entry and keep three sina-5505 feeds.
 * The finally block restores System.out and deletes the three feeds and their contents whatever
 * fails.
 */
package org.selvevia.service.btimes.sina;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.selvevia.model.btimes.pubopinion.Feed;
import org.selvevia.model.btimes.pubopinion.FeedContent;
import org.selvevia.service.btimes.BTTestSupport;

/**
 * The import command over the shipped data/tmp/太极集团 file: three rows imported, each feed
 * linked to its content by its id, the row whose id is not a number printed and skipped; a rerun
 * updates the same rows.
 */
class PubOpinionCrawlerTest {

    @Test
    void importsTheFolderAndPrintsFailedRows() {
        Dao dao = BTTestSupport.dao(false);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush, so everything printed is in the buffer when it is checked.
        System.setOut(new PrintStream(printed, true));
        try {
            PubOpinionCrawler.main(new String[0]);
            // System.out is restored before the asserts, so a failure report reaches the real
            // console.
            System.setOut(out);
            assertTrue(printed.toString().contains("sina-broken"));
            assertTrue(printed.toString().endsWith("Done\n"));
            assertEquals("太极集团入选医药工业百强", dao.fetch(Feed.class, "sina-5505173").getNewsTitle());
            assertEquals("太极集团召开临时股东大会，审议通过了日常关联交易预计等议案。", dao.fetch(FeedContent.class, "5505215").getNewsContent());
            assertNull(dao.fetch(Feed.class, "sina-broken"));
            for (String newsId : new String[]{"sina-5505138", "sina-5505173", "sina-5505215"}) {
                Feed feed = dao.fetch(Feed.class, newsId);
                // Each feed's digest must equal the digest of the FeedContent row found by the
                // feed's id as a string.
                assertEquals(feed.getNewsDigest(), dao.fetch(FeedContent.class, String.valueOf(feed.getId())).getNewsDigest());
            }

            // A rerun updates the same rows.
            printed.reset();
            // The emptied buffer is attached again, so the checks below see only the rerun's
            // output.
            System.setOut(new PrintStream(printed, true));
            PubOpinionCrawler.main(new String[0]);
            System.setOut(out);
            // The captured output is the failure message, so a failure shows what the rerun
            // printed.
            assertFalse(printed.toString().contains("Duplicate entry"), printed.toString());
            // The pattern sina-5505% covers all three ids, so a count of 3 means the rerun added
            // no row.
            assertEquals(3, dao.count(Feed.class, Cnd.where("newsId", "like", "sina-5505%")));
        } finally {
            System.setOut(out);
            dao.clear(Feed.class, Cnd.where("newsId", "in", new String[]{"sina-5505138", "sina-5505173", "sina-5505215"}));
            dao.clear(FeedContent.class, Cnd.where("id", "in", new String[]{"5505138", "5505173", "5505215"}));
        }
    }
}
