/*
 * Drives four queue worker panels through RabbitMQ and MySQL. Each test starts a panel, publishes
 * text messages to the queue named by its service's profile, waits for lines among the panel's
 * messages, and then checks rows. The MySQL manager, dao and channel are opened once for the
 * class. The panel field holds the panel that start set, and after each test its stop button is
 * clicked, so every test must call start. Seeded topics 4101–4103 and companies 4001 and 4002 are
 * used, and the tests undo their feeds, range logs and 4101's platform ids.
 */
package org.selvevia.ui.panel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.selvevia.database.MySQLDBManager;
import org.selvevia.model.ActionLog;
import org.selvevia.model.Storage;
import org.selvevia.model.btimes.legal.LegalCompany;
import org.selvevia.model.btimes.pubopinion.Feed;
import org.selvevia.model.btimes.pubopinion.FeedContent;
import org.selvevia.model.btimes.pubopinion.FeedTopic;
import org.selvevia.service.ApplicationContext;
import org.selvevia.service.btimes.BTTestSupport;
import org.selvevia.ui.panel.bt.BatchPubOpinionContentCrawlerPanel;
import org.selvevia.ui.panel.bt.PubOpinionContentCrawlerPanel;
import org.selvevia.ui.panel.bt.PubOpinionCrawlerPanel;
import org.selvevia.ui.panel.bt.PubOpinionTopicManagerPanel;
import org.selvevia.utils.RabbitMQContainer;
import org.selvevia.utils.Tools;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.GetResponse;

/**
 * The four queue worker tabs, driven as a user does: Start on the tab, a message on its queue, the
 * rows and the tab's messages that come back. Seed rows: stubs/seed/selvevia-pubopinion.sql.
 */
class PubOpinionTabsTest {
    static MySQLDBManager mysql = ApplicationContext.getBean(MySQLDBManager.class);
    static Dao dao;
    /**
     * Opened once in connect and closed in close; closing the connection also closes the channel.
     */
    static Connection connection;
    static Channel channel;
    /**
     * Set by start and used by stop after each test.
     */
    SimplePanel panel;

    @BeforeAll
    static void connect() throws Exception {
        mysql.connect();
        dao = BTTestSupport.dao(false);
        connection = RabbitMQContainer.connect(false);
        channel = connection.createChannel();
    }

    @AfterAll
    static void close() throws Exception {
        connection.close();
    }

    /** Rows left by a run that ended early would be counted or clash on newsId. */
    @BeforeEach
    void clean() {
        deleteFeeds(4102);
        dao.clear(ActionLog.class, Cnd.where("id", "like", "topic-crawl-list-range-4103-%"));
    }

    @AfterEach
    void stop() {
        panel.stopBtn.doClick();
    }

    SimplePanel start(SimplePanel simplePanel) throws Exception {
        panel = simplePanel;
        // The queue is declared durable, not exclusive and not auto-deleted, then purged, so
        // messages left by an earlier run are not consumed by this test.
        channel.queueDeclare(panel.service.getProfile(), true, false, false, null);
        channel.queuePurge(panel.service.getProfile());
        // Start is clicked after the purge, so the worker sees only the messages published from
        // here on.
        panel.startBtn.doClick();
        return panel;
    }

    void publish(String message) throws Exception {
        // The default exchange with the queue name as routing key delivers the message straight to
        // the panel's queue.
        channel.basicPublish("", panel.service.getProfile(), null, message.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Counts lines holding text in the panel's messages; the tests wait on these counts.
     */
    int count(String text) {
        return BTTestSupport.count(panel.contentPanel, text);
    }

    List<Feed> topicFeeds(int topicId) {
        return mysql.query(Feed.class, Cnd.where("topicId", "=", topicId));
    }

    /** Feeds of the stand-in's data matching the prefix, stored unfetched under topic 4102. */
    List<Feed> insertFeeds(String prefix) {
        // Keeps the feeds in stubs/data/qingbo.json whose newsId starts with prefix: fl0002 gives
        // one feed, fl gives them all.
        JSONArray all = JSONObject.parseObject(Tools.readFileToString(new java.io.File("stubs/data/qingbo.json"))).getJSONArray("feeds");
        List<Feed> feeds = new ArrayList<>();
        for (int i = 0; i < all.size(); i++) {
            JSONObject item = all.getJSONObject(i);
            if (item.getString("newsId").startsWith(prefix)) {
                Feed feed = new Feed();
                feed.setNewsId(item.getString("newsId"));
                feed.setNewsSimHash(item.getString("newsSimHash"));
                feed.setNewsTitle(item.getString("newsTitle"));
                // Only the news id, sim hash and title are copied; digest and content are left
                // unset.
                feed.setTopicId(4102);
                feed.setCompanyId(4002);
                // The feed returned by insert is kept, so callers can use its generated id.
                feeds.add(mysql.insert(feed));
            }
        }
        return feeds;
    }

    void deleteFeeds(int topicId) {
        for (Feed feed : topicFeeds(topicId)) {
            // A content row is keyed by its feed's id as text and is deleted before the feed.
            dao.delete(FeedContent.class, String.valueOf(feed.getId()));
            dao.delete(feed);
        }
        // The topic's range logs go too, so a later range crawl is not skipped.
        dao.clear(ActionLog.class, Cnd.where("id", "like", "topic-crawl-list-range-" + topicId + "-%"));
    }

    /** Topic 4101 and its company 4001 back to no platform ids, as seeded. */
    void unlinkTopic4101() {
        dao.update(FeedTopic.class, org.nutz.dao.Chain.make("platformTopicId", 0), Cnd.where("id", "=", 4101));
        dao.update(LegalCompany.class, org.nutz.dao.Chain.make("platformGroupId", 0), Cnd.where("id", "=", 4001));
    }

    @Test
    void topicManagerActsOnPlatformAndQueuesCrawls() throws Exception {
        start(new PubOpinionTopicManagerPanel());
        channel.queueDeclare("FeedCrawler", true, false, false, null);
        channel.queuePurge("FeedCrawler");
        try {
            // Four platform actions and one message without an action prefix; 5 finished lines
            // means the invalid one was processed too.
            for (String message : new String[]{"CreateGroup:4001", "CreateTopic:4101", "UpdateGroup:4001", "UpdateTopic:4101", "4101"}) {
                publish(message);
            }
            BTTestSupport.waitFor(() -> count("Message processing finished") == 5, 60);
            assertTrue(mysql.readById(4001, LegalCompany.class).getPlatformGroupId() > 0);
            assertTrue(mysql.readById(4101, FeedTopic.class).getPlatformTopicId() > 0);
            assertEquals(1, count("Invalid message format: message=4101"));
            // The manager must have queued two crawls of 4101 on FeedCrawler, 4101:1 then 4101:0,
            // the all and latest types seen in the crawler test below.
            GetResponse full = channel.basicGet("FeedCrawler", true);
            GetResponse latest = channel.basicGet("FeedCrawler", true);
            assertEquals("4101:1", new String(full.getBody(), StandardCharsets.UTF_8));
            assertEquals("4101:0", new String(latest.getBody(), StandardCharsets.UTF_8));

            publish("DeleteTopic:4101");
            publish("DeleteGroup:4001");
            // The topic is deleted before its group, and one Topic group deleted line is awaited.
            BTTestSupport.waitFor(() -> count("Topic group deleted") == 1, 60);
            // No Qingbo API fail line may appear over the whole run.
            assertEquals(0, count("Qingbo API fail"));
        } finally {
            // Runs even after a failed assert, so other tests find 4101 and 4001 with no platform
            // ids.
            unlinkTopic4101();
        }
    }

    @Test
    void feedCrawlerImportsEveryRangeOnceThenTheLatest() throws Exception {
        start(new PubOpinionCrawlerPanel());
        try {
            publish("4102:1");
            BTTestSupport.waitFor(() -> count("Feed list crawled: topicId=4102, type=All") == 1, 60);
            List<Feed> feeds = topicFeeds(4102);
            // A 4102:1 crawl of all ranges stores 12 feeds, each with a FeedContent row whose
            // digest matches the feed's.
            assertEquals(12, feeds.size());
            for (Feed feed : feeds) {
                assertEquals(feed.getNewsDigest(), mysql.readById(String.valueOf(feed.getId()), FeedContent.class).getNewsDigest());
            }

            // a rerun skips the three ranges; the latest crawl updates the stored rows, keeping their flags
            Feed newest = mysql.fetch(Feed.class, Cnd.where("topicId", "=", 4102).orderBy("newsPosttime", "DESC"));
            newest.setContentFetched(true);
            newest.setAnalyzed(true);
            mysql.update(newest, Feed.class);
            publish("4102:1");
            publish("4102:0");
            BTTestSupport.waitFor(() -> count("type=Latest") == 1, 60);
            // Each of the three ranges logged by the first crawl is skipped once on the rerun, and
            // the feed count stays at 12.
            assertEquals(3, count("Skip crawl list by range"));
            assertEquals(12, topicFeeds(4102).size());
            Feed updated = mysql.readById(newest.getId(), Feed.class);
            assertTrue(updated.isContentFetched() && updated.isAnalyzed());
            // No FeedContent row may exist under the id "0".
            assertNull(mysql.readById("0", FeedContent.class));

            publish("4103:1");
            // Topic 4103 stops its list crawl and stores no feeds.
            BTTestSupport.waitFor(() -> count("Topic list crawling is stopped") == 1, 60);
            assertEquals(0, topicFeeds(4103).size());
        } finally {
            deleteFeeds(4102);
            dao.clear(ActionLog.class, Cnd.where("id", "like", "topic-crawl-list-range-4103-%"));
        }
    }

    /** A latest crawl of a topic with no platform id and no stored feed: created first, then crawled. */
    @Test
    void feedCrawlerCreatesANewTopicBeforeItsFirstLatestCrawl() throws Exception {
        // A Storage row with id qingbo-total-topics and content 10 is added before the panel
        // starts and deleted in finally.
        Storage limit = new Storage();
        limit.setId("qingbo-total-topics");
        limit.setContent("10");
        mysql.insert(limit);
        start(new PubOpinionCrawlerPanel());
        try {
            publish("4101:0");
            BTTestSupport.waitFor(() -> count("Feed list crawled: topicId=4101, type=Latest") == 1, 60);
            assertTrue(mysql.readById(4001, LegalCompany.class).getPlatformGroupId() > 0);
            assertTrue(mysql.readById(4101, FeedTopic.class).getPlatformTopicId() > 0);
            // After the group and topic get platform ids, the latest crawl stores 6 feeds under
            // 4101.
            assertEquals(6, topicFeeds(4101).size());
        } finally {
            deleteFeeds(4101);
            dao.delete(limit);
            unlinkTopic4101();
        }
    }

    @Test
    void contentCrawlerSavesTheFeedContentOnce() throws Exception {
        // Only the single fl0002 feed is stored, and its id is the message.
        Feed feed = insertFeeds("fl0002").get(0);
        start(new PubOpinionContentCrawlerPanel());
        try {
            publish(String.valueOf(feed.getId()));
            BTTestSupport.waitFor(() -> count("Feed content saved to database: feed=" + feed.getId()) == 1, 60);
            FeedContent content = mysql.readById(String.valueOf(feed.getId()), FeedContent.class);
            assertEquals("涪陵榨菜宣布低盐系列新品在全国商超上市，定价与原有产品持平。", content.getNewsContent());
            assertEquals("视频口播：涪陵榨菜低盐新品今天上市。", content.getNewsVideoContent());
            assertTrue(mysql.readById(feed.getId(), Feed.class).isContentFetched());

            // A second message for the same feed must log that it was fetched already.
            publish(String.valueOf(feed.getId()));
            BTTestSupport.waitFor(() -> count("Feed content fetched already before: " + feed.getId()) == 1, 60);
        } finally {
            deleteFeeds(4102);
        }
    }

    /**
     * Stopped during its first page, the batch is fetched whole after the next start; a removed
     * article is given up and the job ends.
     */
    @Test
    void batchContentCrawlerFetchesEveryUnfetchedFeedAfterAStop() throws Exception {
        // Every fl feed plus one with the newsId fl-removed, all under topic 4102 and unfetched.
        List<Feed> feeds = insertFeeds("fl");
        Feed removed = new Feed();
        removed.setNewsId("fl-removed");
        removed.setNewsSimHash("0");
        removed.setNewsTitle("涪陵榨菜已删除");
        removed.setTopicId(4102);
        removed.setCompanyId(4002);
        mysql.insert(removed);
        start(new BatchPubOpinionContentCrawlerPanel());
        try {
            publish("4102");
            // Stop is clicked once fetching has started, so the first message finishes mid-batch;
            // after Start, a second finished line marks the rest of the batch.
            BTTestSupport.waitFor(() -> count("Start fetching") > 0, 60);
            panel.stopBtn.doClick();
            BTTestSupport.waitFor(() -> count("Message processing finished") == 1, 60);
            panel.startBtn.doClick();
            // A longer wait of 180, since this pass fetches the whole batch.
            BTTestSupport.waitFor(() -> count("Message processing finished") == 2, 180);
            for (Feed feed : feeds) {
                assertTrue(mysql.readById(feed.getId(), Feed.class).isContentFetched(), feed.getNewsId());
                assertNotNull(mysql.readById(String.valueOf(feed.getId()), FeedContent.class).getNewsContent());
            }
            // The fl-removed feed must be logged as given up, and this is checked after the job
            // ends.
            assertTrue(count("Content not fetched, giving up: " + removed.getId()) > 0);
        } finally {
            deleteFeeds(4102);
        }
    }
}
