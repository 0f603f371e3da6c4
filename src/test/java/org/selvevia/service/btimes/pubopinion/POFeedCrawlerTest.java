/*
 * Runs the Sina public opinion feed crawler for one topic and one day and checks its three stages.
 * The day's search results are saved as a JSON file under sina-po/<topic>. Feeds are imported as
 * SinaFeed rows, with comments linked to their parents. A CSV is exported to the tmp directory.
 * Each test makes a ReportRequirement, passes its id to the crawler as the queue message, signs
 * the browser in, then calls execute. ActionLog rows keyed by topic, date or file name decide
 * whether a day is crawled or a file imported again.
 */
package org.selvevia.service.btimes.pubopinion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.selvevia.model.ActionLog;
import org.selvevia.model.Enums;
import org.selvevia.model.Settings;
import org.selvevia.model.btimes.AIWriterOption;
import org.selvevia.model.btimes.pubopinion.FeedAuthor;
import org.selvevia.model.btimes.pubopinion.SinaFeed;
import org.selvevia.model.btimes.pubopinion.WebsiteName;
import org.selvevia.model.btimes.report.ReportRequirement;
import org.selvevia.service.ApplicationContext;
import org.selvevia.service.btimes.BTTestSupport;
import org.selvevia.utils.ConfigLoader;

/**
 * Runs the crawler on one day of the stand-in topic 云南白药 (2026-11-30: four feeds, two comments) for a
 * requirement the test makes; the rows, files and logs it made are removed afterwards.
 */
class POFeedCrawlerTest {
    private static final String TOPIC = "云南白药";

    private Dao dao;
    /**
     * Author slugs and website domains present before the test; tearDown deletes only rows outside
     * these sets, so shared rows stay.
     */
    private Set<String> authors;
    private Set<String> websites;
    /**
     * Set by requirementOption and used by tearDown to clear the requirement; it stays 0 if the
     * test failed before making one.
     */
    private int requirementId;

    @BeforeEach
    void setUp() {
        // The dao is chosen by the live flag of the loaded settings.
        dao = BTTestSupport.dao(new ConfigLoader().load("settings", Settings.class).isLive());
        // With false, the create keeps existing tables, so a fresh schema still gets every table
        // the test reads or clears.
        for (Class<?> clazz : List.of(SinaFeed.class, FeedAuthor.class, WebsiteName.class, ReportRequirement.class, ActionLog.class)) {
            dao.create(clazz, false);
        }
        // The topic is cleared before as well as after, so rows, logs or a JSON file left by a run
        // that stopped early cannot change the counts.
        removeTopic();
        authors = dao.query(FeedAuthor.class, null).stream().map(FeedAuthor::getSlug).collect(Collectors.toSet());
        websites = dao.query(WebsiteName.class, null).stream().map(WebsiteName::getFullDomain).collect(Collectors.toSet());
    }

    @AfterEach
    void tearDown() {
        removeTopic();
        dao.clear(ReportRequirement.class, Cnd.where("id", "=", requirementId));
        dao.query(FeedAuthor.class, null).stream().filter(a -> !authors.contains(a.getSlug())).forEach(dao::delete);
        dao.query(WebsiteName.class, null).stream().filter(w -> !websites.contains(w.getFullDomain())).forEach(dao::delete);
    }

    private void removeTopic() {
        dao.clear(SinaFeed.class, Cnd.where("topic", "=", TOPIC));
        // Both log forms used here, POFeedCrawler-<topic>-<date>-... and
        // POFeedCrawler-import-feeds-<topic>-..., hold -<topic>- and so match this pattern.
        dao.clear(ActionLog.class, Cnd.where("id", "like", "%-" + TOPIC + "-%"));
        FileUtils.deleteQuietly(Enums.Dirs.Data.toPath("sina-po", TOPIC));
        csvFiles().forEach(File::delete);
    }

    private static List<File> csvFiles() {
        // Exports are matched by the <topic>-feeds- name prefix only.
        File[] files = Enums.Dirs.Tmp.toPath().listFiles((dir, name) -> name.startsWith(TOPIC + "-feeds-"));
        return Arrays.asList(files);
    }

    /** Signs the worker's browser in to the stand-in, as an operator would before the crawl. */
    private static void signIn(POFeedCrawler crawler, AIWriterOption option) {
        crawler.setOption(option);
        // Worker 9 gives the driver the name 9-dev; the option is set on the crawler first.
        WebDriver driver = crawler.startDriver(option.getWorkerId() + "-dev");
        // The login is posted with fetch from the loaded page, so the session lands in this
        // browser. executeAsyncScript returns only once arguments[0] is called after the response.
        driver.get("http://yuqing.sina.com/staticweb/");
        ((JavascriptExecutor) driver).executeAsyncScript("fetch('/staticweb/login', {method: 'POST', body: new URLSearchParams("
                + "{username: 'yqt_demo', password: 'demo123'})}).then(() => arguments[0]())");
    }

    private AIWriterOption requirementOption() throws Exception {
        ReportRequirement requirement = new ReportRequirement();
        requirement.setName("test");
        // Name and keywords are both the topic, giving {"name": "云南白药", "keywords": "云南白药"}.
        requirement.setTopicKeyword("{\"name\": \"" + TOPIC + "\", \"keywords\": \"" + TOPIC + "\"}");
        requirement.setFromDate(DateUtils.parseDate("2026-11-30", "yyyy-MM-dd"));
        // From and to are the same date, so the crawl covers the single day 2026-11-30.
        requirement.setToDate(requirement.getFromDate());
        requirementId = dao.insert(requirement).getId();
        AIWriterOption option = new AIWriterOption();
        option.setHeadless(true);
        option.setWorkerId(9);
        // The crawler reaches the requirement through the queue message, which is its id as text.
        option.setQueueMessage(String.valueOf(requirementId));
        return option;
    }

    /** Crawls the day into a JSON file, imports feeds with linked comments and platforms, exports a titled CSV. */
    @Test
    void crawlsImportsAndExports() throws Exception {
        AIWriterOption option = requirementOption();
        POFeedCrawler crawler = ApplicationContext.getBean(POFeedCrawler.class);
        signIn(crawler, option);
        crawler.execute(option);

        // One JSON file for the day, named from the date, plus a crawlList-desc log for that day.
        File[] jsonFiles = Enums.Dirs.Data.toPath("sina-po", TOPIC).listFiles();
        assertEquals(1, jsonFiles.length);
        assertTrue(jsonFiles[0].getName().startsWith("2026-11-30-"));
        assertNotNull(dao.fetch(ActionLog.class, "POFeedCrawler-" + TOPIC + "-2026-11-30-crawlList-desc"));
        List<SinaFeed> feeds = dao.query(SinaFeed.class, Cnd.where("topic", "=", TOPIC));
        // 4 feeds + 2 comments = 6 rows under the topic.
        assertEquals(6, feeds.size());
        List<SinaFeed> comments = feeds.stream().filter(SinaFeed::isComment).collect(Collectors.toList());
        assertEquals(2, comments.size());
        for (SinaFeed comment : comments) {
            SinaFeed parent = dao.fetch(SinaFeed.class, comment.getParentId());
            // Each comment's parent counts exactly one crawled comment, and the comment's text
            // holds the parent's page URL.
            assertEquals(1, parent.getCrawledComments());
            assertTrue(comment.getContentPojoText().contains(parent.getWebpageUrl()));
        }
        assertTrue(feeds.stream().allMatch(feed -> feed.isPlatformFixed() && feed.getPlatform() != null));
        // The author row is fetched by the key weibo:云南人.
        assertNotNull(dao.fetch(FeedAuthor.class, "weibo:云南人"));

        // A header and one line a feed, after the byte order mark; the search's <em> marks are gone
        List<String> lines = FileUtils.readLines(csvFiles().get(0), StandardCharsets.UTF_8);
        // 7 lines = 1 header + 6 feeds.
        assertEquals(7, lines.size());
        List<String> header = Arrays.asList(lines.get(0).split(","));
        assertEquals(List.of("\uFEFF信息ID", "标题", "正文"), header.subList(0, 3));
        // Every column is titled from feed.txt, including "video", whose name is part of "videoUrl"
        int video = Arrays.asList(SinaFeed.class.getDeclaredFields()).indexOf(SinaFeed.class.getDeclaredField("video"));
        assertEquals("是否视频", header.get(video));
        assertFalse(String.join("\n", lines).contains("<em>"));
    }

    /** A day logged as crawled is not crawled again, and a file logged as imported is not imported again. */
    @Test
    void rerunSkipsLoggedDaysAndFiles() throws Exception {
        AIWriterOption option = requirementOption();
        // The day is logged as crawled before the run, so no new JSON file is expected and the
        // directory should hold just the two files written below.
        dao.insert(new ActionLog("POFeedCrawler-" + TOPIC + "-2026-11-30-crawlList-desc"));
        File dir = Enums.Dirs.Data.toPath("sina-po", TOPIC);
        // Each %d is filled with the same number; 1,1 gives the id T901 and the page t901.html.
        String feed = "{\"icontentCommonNetList\": [{\"id\": \"T90%d\", \"title\": \"" + TOPIC + "\", \"author\": \"昆明日报\","
                + " \"published\": \"2026-11-30 10:00:00\", \"webpageUrl\": \"https://k.sina.com.cn/a/t90%d.html\"}]}";
        FileUtils.writeStringToFile(new File(dir, "2026-11-30-1.json"), String.format(feed, 1, 1), StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(dir, "2026-11-30-2.json"), String.format(feed, 2, 2), StandardCharsets.UTF_8);
        // Only file -1 is logged as imported, so T902 should be the only feed stored.
        dao.insert(new ActionLog("POFeedCrawler-import-feeds-" + TOPIC + "-2026-11-30-1.json"));

        POFeedCrawler crawler = ApplicationContext.getBean(POFeedCrawler.class);
        signIn(crawler, option);
        crawler.execute(option);

        assertEquals(2, dir.listFiles().length);
        List<SinaFeed> feeds = dao.query(SinaFeed.class, Cnd.where("topic", "=", TOPIC));
        assertEquals(List.of("T902"), feeds.stream().map(SinaFeed::getId).collect(Collectors.toList()));
        // The header plus one line for T902.
        assertEquals(2, FileUtils.readLines(csvFiles().get(0), StandardCharsets.UTF_8).size());
    }
}
