/*
 * Runs FeedAnalyzerControlPanel against company 2003's feeds in MySQL. It clears their analysis
 * fields, clicks Start and checks the sentiment, flags, cost and raw AI data written back. It then
 * checks that the options were saved, that a rerun with nothing left to do ends at once, and that
 * Stop ends a run over forty new feeds. Panel actions go through invokeAndWait, and progress is
 * read from the panel's text with waitFor and count. The finally block deletes the inserted feeds,
 * writes each original row back and restores or removes FeedAnalyzer.json.
 */
package org.selvevia.ui.panel.bt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.selvevia.service.btimes.BTTestSupport.count;
import static org.selvevia.service.btimes.BTTestSupport.waitFor;

import java.awt.EventQueue;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.nutz.dao.Cnd;
import org.selvevia.database.MySQLDBManager;
import org.selvevia.model.Enums;
import org.selvevia.model.btimes.pubopinion.Feed;
import org.selvevia.service.ApplicationContext;
import org.selvevia.service.btimes.BTTestSupport;
import org.selvevia.ui.panel.ContentPanel;
import org.selvevia.utils.Tools;

/**
 * The feed analyzer tab: start analyzes every unanalyzed feed of company 2003 through the chat
 * stand-in and saves the options; a second start ends at once; stop ends a run. The feeds are put
 * back as they were.
 */
class FeedAnalyzerControlPanelTest {

    @Test
    void startAnalyzesFeedsSavesOptionsAndStopEndsRun() throws Exception {
        MySQLDBManager mysql = ApplicationContext.getBean(MySQLDBManager.class);
        mysql.connect();
        Cnd company = Cnd.where("companyId", "=", 2003);
        // Snapshot of the company's rows, which the finally block writes back to undo both the
        // reset and the analysis.
        List<Feed> before = mysql.query(Feed.class, company);
        File optionFile = Enums.Dirs.Data.toPath("options", "FeedAnalyzer.json");
        String savedOption = Tools.readFileToString(optionFile);
        List<Feed> extra = new ArrayList<>();
        try {
            for (Feed feed : before) {
                // The reset is done on a row read again by id, not on the snapshot objects in
                // before, which must keep the original values.
                Feed fresh = mysql.readById(feed.getId(), Feed.class);
                fresh.setAnalyzed(false);
                fresh.setSentiment(null);
                fresh.setInsult(null);
                fresh.setIllegal(null);
                fresh.setRelated(null);
                fresh.setReason(null);
                mysql.update(fresh, Feed.class);
            }
            ContentPanel content = new ContentPanel();
            // A one-element array lets the lambda that runs on the event thread hand the new panel
            // back.
            FeedAnalyzerControlPanel[] panel = new FeedAnalyzerControlPanel[1];
            EventQueue.invokeAndWait(() -> {
                panel[0] = new FeedAnalyzerControlPanel(content);
                // This value must also come back from the option file when the panel is reopened
                // below.
                panel[0].optionComponents.getConcurrentJobsNum().setValue(2);
            });
            EventQueue.invokeAndWait(panel[0].startBtn::doClick);
            // Waits for the first end-of-run marker the panel prints.
            waitFor(() -> count(content, "完成") >= 1, 30);

            // Feeds 200301, 200302 and 200304 are expected to be judged positive, negative with
            // every flag set, and unrelated.
            Feed positive = mysql.readById(200301, Feed.class);
            Feed negative = mysql.readById(200302, Feed.class);
            Feed unrelated = mysql.readById(200304, Feed.class);
            assertEquals(Enums.Sentiment.Positive, positive.getSentiment());
            assertEquals(Enums.Sentiment.Negative, negative.getSentiment());
            assertTrue(negative.getInsult() && negative.getIllegal() && negative.getRelated());
            assertFalse(positive.getInsult() || positive.getIllegal());
            assertTrue(positive.getRelated());
            assertFalse(unrelated.getRelated());
            assertTrue(positive.getCost() > 0);
            assertTrue(positive.getAiUsage().contains("prompt_tokens"));
            assertTrue(positive.getAiResult().contains("choices"));
            assertNotNull(positive.getReason());
            // No feed of the company may remain unanalyzed after the run.
            assertEquals(0, mysql.count(Feed.class, Cnd.where("companyId", "=", 2003).and("analyzed", "=", 0)));
            assertTrue(count(content, "Updated feed: " + negative.getNewsTitle()) > 0);

            // The saved options come back in a new form.
            FeedAnalyzerControlPanel[] reopened = new FeedAnalyzerControlPanel[1];
            // A new panel, built with no option set, must load the concurrency of 2 that the first
            // run saved.
            EventQueue.invokeAndWait(() -> reopened[0] = new FeedAnalyzerControlPanel(new ContentPanel()));
            assertEquals(2, reopened[0].optionComponents.getConcurrentJobsNum().getValue());

            // Nothing left to analyze: the run ends at once.
            int analyzing = count(content, "Analyzing feed");
            EventQueue.invokeAndWait(panel[0].startBtn::doClick);
            waitFor(() -> count(content, "完成") >= 2, 30);
            assertEquals(analyzing, count(content, "Analyzing feed"));

            // Stop ends a run before every feed is analyzed.
            for (int i = 0; i < 40; i++) {
                Feed feed = new Feed();
                feed.setNewsId("test-feed-analyzer-" + i);
                feed.setNewsTitle("太极集团测试舆情" + i);
                feed.setNewsDigest("太极集团业绩增长");
                feed.setCompanyId(2003);
                extra.add(mysql.insert(feed));
            }
            EventQueue.invokeAndWait(() -> panel[0].optionComponents.getConcurrentJobsNum().setValue(1));
            EventQueue.invokeAndWait(panel[0].startBtn::doClick);
            // Stop waits until one new feed has been updated, so the run is known to be under way.
            waitFor(() -> count(content, "Updated feed: 太极集团测试舆情") >= 1, 30);
            EventQueue.invokeAndWait(panel[0].stopBtn::doClick);
            waitFor(() -> count(content, "已停止") >= 1, 30);
            // Some of the new feeds must still be unanalyzed after the stop marker appears.
            assertTrue(mysql.count(Feed.class, Cnd.where("newsId", "like", "test-feed-analyzer-%").and("analyzed", "=", 0)) > 0);
        } finally {
            // The inserted feeds are deleted first, then the company's original rows are written
            // back as they were snapshotted.
            extra.forEach(BTTestSupport.dao(false)::delete);
            for (Feed feed : before) {
                mysql.update(feed, Feed.class);
            }
            if (savedOption == null) {
                optionFile.delete();
            } else {
                Tools.writeStringToFile(optionFile, savedOption);
            }
        }
    }
}
