/*
 * Drives a Chrome browser through a web-based public-opinion monitoring app to download the feed
 * lists for one topic, then loads them into MySQL, links comments to their parent feeds, assigns
 * platform names per domain and writes a CSV export. crawl runs the steps in this order: login,
 * switch to or create the topic, crawl day by day from the topic's toDate back to its fromDate,
 * import the saved JSON files, classify comments, record website names, fill in feed platforms,
 * export. Each crawl step saves captured list responses as JSON files under the topic directory,
 * and the import step reads those files back. ActionLog rows mark finished days, responses and
 * files, so a rerun skips work that is already done. The driver field inherited from BTService is
 * shared by every browser step and is replaced when the browser dies; option must be set, by run
 * or main, before crawl is called.
 */
package org.selvevia.service.btimes.pubopinion;

import com.alibaba.fastjson2.JSONException;
import com.alibaba.fastjson2.JSONObject;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.selvevia.database.LocalDBManager;
import org.selvevia.database.MySQLDBManager;
import org.selvevia.model.ActionLog;
import org.selvevia.model.Enums;
import org.selvevia.model.ServiceOption;
import org.selvevia.model.btimes.AIWriterOption;
import org.selvevia.model.btimes.pubopinion.FeedAuthor;
import org.selvevia.model.btimes.pubopinion.SinaCommentAuthor;
import org.selvevia.model.btimes.pubopinion.SinaContentAuthor;
import org.selvevia.model.btimes.pubopinion.SinaFeed;
import org.selvevia.model.btimes.pubopinion.TopicKeyword;
import org.selvevia.model.btimes.pubopinion.WebsiteName;
import org.selvevia.model.btimes.report.ReportRequirement;
import org.selvevia.service.ApplicationContext;
import org.selvevia.service.btimes.AIHelper;
import org.selvevia.service.btimes.BTService;
import org.selvevia.utils.CSVUtils;
import org.selvevia.utils.DateHelper;
import org.selvevia.utils.Exceptions;
import org.selvevia.utils.PageUtils;
import org.selvevia.utils.ProcessCleaner;
import org.selvevia.utils.Tools;
import org.selvevia.utils.UITools;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.util.cri.IsNull;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.logging.LogEntries;
import org.openqa.selenium.logging.LogEntry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sqlite.date.DateFormatUtils;

public class POFeedCrawler extends BTService {

    private static final Logger logger = LoggerFactory.getLogger(POFeedCrawler.class);

    /**
     * Beans are fetched when the instance is built; both database managers need connect() before
     * any query, which run and main both do.
     */
    private final MySQLDBManager mysql = ApplicationContext.getBean(MySQLDBManager.class);
    private final LocalDBManager localDB = ApplicationContext.getBean(LocalDBManager.class);
    private final AIHelper aiHelper = ApplicationContext.getBean(AIHelper.class);

    /**
     * Assigned in run or main; crawl reads the worker id for the driver name and the queue
     * message, which holds the requirement id.
     */
    private AIWriterOption option;

    @Override
    public void run(final ServiceOption opt) {
        // The cast means run only accepts an AIWriterOption; any other ServiceOption subtype
        // throws ClassCastException here.
        option = (AIWriterOption) opt;
        mysql.connect();
        localDB.connect();
        aiHelper.init(this, option);
        crawl();
    }

    public void crawl() {
        // The same id format is rebuilt in crawlAll when the browser is restarted, so both places
        // must stay in step for closeDriver to find the driver.
        final String driverId = option.getWorkerId() + "-dev";
        try {
            // NumberUtils.toInt yields 0 for a null or non-numeric message, and 0 is then looked
            // up like any other id.
            final int reqId = NumberUtils.toInt(option.getQueueMessage());
            final ReportRequirement requirement = mysql.readById(reqId, ReportRequirement.class, this);
            if (requirement == null) {
                error("Requirement not exists: %d", reqId);
                return;
            }
            final TopicKeyword topicKeyword = requirement.parseTopicKeyword();
            // Stored in the inherited driver field, which every page helper in this class reads.
            driver = startDriver(driverId);
            login();
            switchTopic(topicKeyword);
            crawlAll(topicKeyword);
            importToDB(topicKeyword);
            classifyComments(topicKeyword);
            checkWebsiteNames(topicKeyword);
            updateFeedsPlatform(topicKeyword);
            exportToCSV(topicKeyword);
        } catch (final Exception e) {
            error("Error: %s", e.getMessage());
            logger.error("Unknown error: {}", e.getMessage(), e);
        } finally {
            closeDriver(driverId);
        }
    }

    /**
     * Works in two passes over the topic's SinaFeed rows. The first flags every row with a
     * non-empty commentPojoText as a comment. The second pages through the rows without comment
     * data. For each of them it finds the rows whose contentPojoText contains that feed's webpage
     * URL, points their parentId at the feed and stores how many it found.
     */
    private void classifyComments(final TopicKeyword topicKeyword) {
        final Chain commentChain = Chain.make("comment", 1);
        final Cnd cndCommentRows = Cnd.where("topic", "=", topicKeyword.key())
                .andNot(new IsNull("commentPojoText"))
                .and("commentPojoText", "!=", "");
        mysql.update(SinaFeed.class, commentChain, cndCommentRows, this);

        final Cnd cndSub = Cnd.where(new IsNull("commentPojoText")).or("commentPojoText", "=", "");
        final Cnd cnd = Cnd.where("topic", "=", topicKeyword.key()).and(cndSub.where());
        final int total = mysql.count(SinaFeed.class, cnd, this);
        final int size = 100;
        // Ceiling division, e.g. 250 rows with size 100 gives 3 pages; 0 rows gives 0 pages and
        // the loop is skipped.
        final int maxPage = Tools.ceilDiv(total, size);
        // Paging by page number stays stable here because the updates only touch parentId and
        // crawledComments, which are not part of cnd.
        for (int page = 1; page <= maxPage; page++) {
            info("Classifying comments: %d/%d", page, maxPage);
            // limit mutates the shared cnd on each pass; nutz page numbers start at 1.
            cnd.limit(page, size);
            final List<SinaFeed> feeds = mysql.query(SinaFeed.class, cnd, this);
            for (final SinaFeed feed : feeds) {
                final String webPageUrl = feed.getWebpageUrl();
                final Cnd cndComment = Cnd.where("contentPojoText", "!=", "")
                        .andNot(new IsNull("contentPojoText"))
                        .and("contentPojoText", "like", "%" + webPageUrl + "%");

                final List<SinaFeed> comments = mysql.query(SinaFeed.class, cndComment, this);
                if (CollectionUtils.isEmpty(comments)) {
                    continue;
                }

                for (SinaFeed comment : comments) {
                    comment.setParentId(feed.getId());
                    mysql.update(comment, this);
                }
                // The count is overwritten rather than added to, so running the step again gives
                // the same number.
                feed.setCrawledComments(comments.size());
                mysql.update(feed, this);
            }
        }
    }

    /**
     * Groups the topic's feeds by captureWebsiteNew to get one row per distinct site name, then
     * keys them by fullDomain so the first name seen for a domain wins. It inserts a WebsiteName
     * only when none exists with the same primary key, which keeps existing rows and their
     * platform values unchanged.
     */
    private void checkWebsiteNames(final TopicKeyword topicKeyword) {
        final Cnd cnd = Cnd.where("topic", "=", topicKeyword.key())
                .andNot(new IsNull("captureWebsiteNew"))
                .and("captureWebsiteNew", "!=", "");
        cnd.groupBy("captureWebsiteNew");

        final List<SinaFeed> feeds = mysql.query(SinaFeed.class, cnd, this);
        final Map<String, WebsiteName> map = new HashMap<>();
        for (SinaFeed feed : feeds) {
            final String fullDomain = feed.fullDomain();
            if (map.containsKey(fullDomain)) {
                continue;
            }
            final WebsiteName websiteName = new WebsiteName();
            websiteName.setFullDomain(fullDomain);
            websiteName.setBaseDomain(feed.getBaseDomain());
            websiteName.setDomain(feed.getDomain());
            websiteName.setName(feed.getCaptureWebsiteNew());
            map.put(fullDomain, websiteName);
        }

        for (String fullDomain : map.keySet()) {
            final WebsiteName name = map.get(fullDomain);
            final WebsiteName record = mysql.readById(name.getPK(), WebsiteName.class, this);
            if (record != null) {
                continue;
            }
            mysql.insert(name, this);
        }

        // Runs after the inserts so that newly added names also get a platform.
        fixPlatform();
    }

    /**
     * For each distinct baseDomain in WebsiteName, it takes the row with the shortest name and
     * writes that name as the platform of every row of the same baseDomain whose platform is null
     * or empty. Example: names "Foo" and "Foo News" under baseDomain "foo" give platform "Foo" to
     * both. Rows that already have a platform are left alone.
     */
    private void fixPlatform() {
        // A condition that is true for every row, needed only so groupBy has a Cnd to attach to.
        final Cnd cnd = Cnd.where("1", "=", "1");
        cnd.groupBy("baseDomain");
        final List<WebsiteName> names = mysql.query(WebsiteName.class, cnd, this);
        for (WebsiteName name : names) {
            final Cnd cndSub = Cnd.where("baseDomain", "=", name.getBaseDomain());
            cndSub.orderBy("LENGTH(name)", "ASC");
            // Page 1 of size 1 returns just the shortest name.
            cndSub.limit(1, 1);
            final WebsiteName shortest = mysql.fetch(WebsiteName.class, cndSub, this);

            final Chain chain = Chain.make("platform", shortest.getName());
            final Cnd cndUpdate = Cnd.where("baseDomain", "=", name.getBaseDomain())
                    .and(Cnd.where(new IsNull("platform")).or("platform", "=", "").where());

            mysql.update(WebsiteName.class, chain, cndUpdate, this);
        }
    }

    /**
     * First resets platformFixed to 0 for the topic's feeds that have no platform, then builds two
     * lookups from every WebsiteName row. It then keeps reading unfixed feeds and sets platform by
     * fullDomain, falling back to baseDomain. In baseDomainMap a later row with the same
     * baseDomain overwrites an earlier one.
     */
    private void updateFeedsPlatform(final TopicKeyword topicKeyword) {
        final Chain chain = Chain.make("platformFixed", 0);
        final Cnd cndUpdate = Cnd.where("topic", "=", topicKeyword.key())
                .and(Cnd.where(new IsNull("platform")).or("platform", "=", "").where());
        mysql.update(SinaFeed.class, chain, cndUpdate, this);

        final List<WebsiteName> names = mysql.readAll(WebsiteName.class);
        final Map<String, String> fullDomainMap = new HashMap<>();
        final Map<String, String> baseDomainMap = new HashMap<>();
        names.forEach(name -> {
            fullDomainMap.put(name.getFullDomain(), name.getPlatform());
            baseDomainMap.put(name.getBaseDomain(), name.getPlatform());
        });

        final Cnd cnd = Cnd.where("topic", "=", topicKeyword.key()).and("platformFixed", "=", 0);
        // total and totalPage only feed the progress log; the loop ends when a query comes back
        // empty, not at totalPage.
        final int total = mysql.count(SinaFeed.class, cnd, this);
        final int pageSize = 100;
        final int totalPage = Tools.ceilDiv(total, pageSize);
        int page = 1;
        // Always read the first page: updated feeds no longer match the condition
        while (true) {
            info("Update feeds platform: %s -> %d/%d", topicKeyword.key(), page++, totalPage);
            cnd.limit(1, pageSize);
            final List<SinaFeed> feeds = mysql.query(SinaFeed.class, cnd, this);
            if (CollectionUtils.isEmpty(feeds)) {
                break;
            }
            for (SinaFeed feed : feeds) {
                final String fullDomain = feed.fullDomain();
                if (fullDomainMap.containsKey(fullDomain)) {
                    feed.setPlatform(fullDomainMap.get(fullDomain));
                } else if (baseDomainMap.containsKey(feed.getBaseDomain())) {
                    feed.setPlatform(baseDomainMap.get(feed.getBaseDomain()));
                }

                // A feed is marked fixed even when neither map knows its domain; without that,
                // unmatched rows would keep matching cnd and the loop would never end.
                feed.setPlatformFixed(true);
                mysql.update(feed, this);
            }
        }
    }

    /**
     * Imports every .json file in the topic directory. listFiles returns null when the directory
     * is missing or cannot be read, which logs an error; an empty directory just imports nothing.
     * The ActionLog for a file is written only after all of its feeds are processed. If a file
     * fails partway through, it is read again on the next run, and feeds already stored are
     * skipped by the id check.
     */
    private void importToDB(final TopicKeyword topicKeyword) {
        final File dir = topicKeyword.toDir();
        final File[] files = dir.listFiles(candidate -> candidate.isFile() && candidate.getName().endsWith(".json"));
        if (files == null) {
            error("No files found to import to DB");
            return;
        }
        final int size = files.length;
        int i = 0;
        for (File file : files) {
            i++;
            final String logId = getProfile() + "-import-feeds-" + topicKeyword.key() + "-" + file.getName();
            final ActionLog log = mysql.readById(logId, ActionLog.class, this);
            if (log != null) {
                warn("Skip file due to imported already: %s, %d/%d", logId, i, size);
                continue;
            }
            info("Importing file: %s, %d/%d", file.getName(), i, size);
            final String content = Tools.readFileToString(file);
            // A file that is not valid JSON throws outside the try, so the exception reaches crawl
            // and ends the run.
            final JSONObject object = JSONObject.parseObject(content);
            try {
                final List<SinaFeed> feeds = object.getList("icontentCommonNetList", SinaFeed.class);
                for (SinaFeed feed : feeds) {
                    feed.parseData();
                    feed.setOfficial(Tools.isOfficialSource(feed.getAuthor()));

                    // Existing ids are skipped, so a feed seen in several responses or files is
                    // stored once, and the first copy is kept.
                    final SinaFeed row = mysql.readById(feed.getId(), SinaFeed.class, this);
                    if (row != null) {
                        continue;
                    }

                    feed.setTopic(topicKeyword.key());
                    feed.setDomain(Tools.parseBaseDomain(feed.getWebpageUrl()));
                    // baseDomain is the part of the parsed domain before its first dot, e.g.
                    // "abc.com" gives "abc"; the zjurl label is then mapped to a fixed alias.
                    String actualDomain = StringUtils.substringBefore(feed.getDomain(), ".");
                    if (StringUtils.equals(actualDomain, "zjurl")) {
                        actualDomain = "toutiao";
                    }
                    feed.setBaseDomain(actualDomain);
                    feed.stripHTMLTags();
                    feed.setDate(feed.getPublished());
                    // Only non-comment rows with a video URL count as video.
                    feed.setVideo(!feed.isComment() && StringUtils.isNotBlank(feed.getVideoUrl()));
                    mysql.insert(feed, this);
                    // Runs only for newly inserted feeds, so duplicates do not touch author data.
                    updateFeedAuthor(feed);
                }
                mysql.insert(new ActionLog(logId), this);
            } catch (NumberFormatException e) {
                logger.error("Error: {}", e.getMessage(), e);
            }
        }

    }

    /**
     * Writes every feed of the topic, sorted by published, to a timestamped CSV in the Tmp
     * directory. The columns are SinaFeed's declared fields, followed by the fields of both author
     * types with a "commentAuthorText:" or "contentAuthorText:" prefix. Rows are built page by
     * page in the same order as the header list, so header and cells line up by position.
     */
    private void exportToCSV(final TopicKeyword topicKeyword) {
        final Cnd cnd = Cnd.where("topic", "=", topicKeyword.key());
        cnd.orderBy("published", "ASC");
        final int total = mysql.count(SinaFeed.class, cnd, this);
        final int size = 100;
        final int maxPage = Tools.ceilDiv(total, size);
        final File file = Enums.Dirs.Tmp.toPath(topicKeyword.key() + "-feeds-" + System.currentTimeMillis() + ".csv");
        // The UTF-8 byte order mark goes into the file before the header row and the data pages
        // are written after it.
        Tools.writeUTF8BOMHeader(file);
        final Field[] fields = SinaFeed.class.getDeclaredFields();
        final List<String> header = new ArrayList<>();
        for (Field field : fields) {
            header.add(field.getName());
        }
        final Field[] commentAuthorFields = SinaCommentAuthor.class.getDeclaredFields();
        for (Field field : commentAuthorFields) {
            header.add("commentAuthorText:" + field.getName());
        }
        final Field[] contentAuthorFields = SinaContentAuthor.class.getDeclaredFields();
        for (Field field : contentAuthorFields) {
            header.add("contentAuthorText:" + field.getName());
        }

        // Column titles are taken from the "//" comments of the matching lines in feed.txt
        final File tmpFile = Enums.Dirs.Tmp.toPath("feed.txt");
        final String[] lines = StringUtils.split(Tools.readFileToString(tmpFile), "\n");
        final List<String> headerNames = new ArrayList<>();
        for (String headerCol : header) {
            String name = headerCol;
            for (String line : lines) {
                // The first line for which Tools.contains(line, column, "//") holds supplies the
                // text after "//" as the title; with no such line the raw field name is kept.
                if (Tools.contains(line, headerCol, "//")) {
                    name = StringUtils.substringAfter(line, "//").trim();
                    break;
                }
            }
            headerNames.add(name);
        }
        CSVUtils.listToCSV(Collections.singletonList(headerNames), file);

        for (int page = 1; page <= maxPage; page++) {
            info("Exporting to CSV: %s -> %d/%d", topicKeyword.key(), page, maxPage);
            cnd.limit(page, size);
            final List<SinaFeed> feeds = mysql.query(SinaFeed.class, cnd, this);
            // parseData runs again after loading because the export reads fields that it derives
            // from the stored row.
            feeds.forEach(SinaFeed::parseData);
            final List<List<String>> rows = new ArrayList<>();
            for (SinaFeed feed : feeds) {
                // Author details from FeedAuthor are merged into the feed before its cells are
                // read.
                fixAuthorData(feed);

                final List<String> row = new ArrayList<>();
                for (String column : header) {
                    if (StringUtils.contains(column, ":")) {
                        // E.g. "commentAuthorText:name" splits into "commentAuthorText", the feed
                        // field holding the JSON, and "name", the field read from the parsed
                        // author.
                        final String[] parts = StringUtils.split(column, ":");
                        final String parent = Tools.getByField(feed, parts[0]);
                        // A feed without that author JSON gets an empty cell, so the row keeps its
                        // column count.
                        if (StringUtils.isBlank(parent)) {
                            row.add("");
                            continue;
                        }
                        if (StringUtils.equals(parts[0], "commentAuthorText")) {
                            final SinaCommentAuthor author = JSONObject.parseObject(parent, SinaCommentAuthor.class);
                            row.add(Tools.getByField(author, parts[1]));
                        } else if (StringUtils.equals(parts[0], "contentAuthorText")) {
                            final SinaContentAuthor author = JSONObject.parseObject(parent, SinaContentAuthor.class);
                            row.add(Tools.getByField(author, parts[1]));
                        } else {
                            row.add("N/A");
                        }
                    } else {
                        String value = Tools.getByField(feed, column);
                        if (value != null) {
                            // Strips anything shaped like a tag, e.g. "<b>hi</b>" becomes "hi"; a
                            // null value is added as is.
                            value = value.replaceAll("<[^>]*>", "");
                        }
                        row.add(value);
                    }
                }
                rows.add(row);
            }
            CSVUtils.listToCSV(rows, file);
        }
    }

    /**
     * Looks up stored FeedAuthor rows by a slug built as baseDomain + ":" + author name, and
     * copies their data onto the feed for export. A lookup only hits when FeedAuthor.getSlug, used
     * by saveAuthor, produced the same string. For a comment, its own author and the author of the
     * content it replies to are looked up separately.
     */
    private void fixAuthorData(final SinaFeed feed) {
        if (!feed.isComment()) {
            final String slug = feed.getBaseDomain() + ":" + feed.getAuthor();
            final FeedAuthor author = mysql.readById(slug, FeedAuthor.class, this);
            if (author != null) {
                feed.updateAuthorData(author);
            }
        } else {
            try {
                SinaCommentAuthor sca = JSONObject.parseObject(feed.getCommentAuthorText(), SinaCommentAuthor.class);
                if (sca != null) {
                    final String slug = feed.getBaseDomain() + ":" + sca.getName();
                    final FeedAuthor author = mysql.readById(slug, FeedAuthor.class, this);
                    if (author != null) {
                        feed.updateCommentAuthorData(author);
                    }
                }
            } catch (JSONException ignored) {
            }

            try {
                SinaContentAuthor sca = JSONObject.parseObject(feed.getContentAuthorText(), SinaContentAuthor.class);
                if (sca != null) {
                    final String slug = feed.getBaseDomain() + ":" + sca.getName();
                    final FeedAuthor author = mysql.readById(slug, FeedAuthor.class, this);
                    if (author != null) {
                        feed.updateCommentOriginAuthorData(author);
                    }
                }
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Walks backwards one day at a time from toDate until the date falls before fromDate, so the
     * range is inclusive and the newest day comes first. Each day's list is filtered to that
     * single day and crawled in descending time order. When the pager shows 100 pages, the same
     * day is crawled again in ascending order to reach feeds the first pass could not show. A
     * WebDriverException restarts the browser and retries the same day without moving toDate.
     */
    private void crawlAll(final TopicKeyword topicKeyword) {
        final Date minDate = topicKeyword.getFromDate();
        Date toDate = topicKeyword.getToDate();
        while (true) {
            if (toDate.before(minDate)) {
                break;
            }
            final String fileNamePrefix = DateFormatUtils.format(toDate, "yyyy-MM-dd");
            final String logId = getProfile() + "-" + topicKeyword.key() + "-" + fileNamePrefix + "-crawlList-desc";
            // The descending ActionLog is written only after the whole day, including any
            // ascending pass, has finished, so a day skipped here is complete.
            if (mysql.readById(logId, ActionLog.class, this) != null) {
                warn("Skip crawling list due to done already: %s", logId);
                toDate = DateHelper.minusDays(toDate, 1);
                continue;
            }
            info("Setting date range of feeds: %s", fileNamePrefix);
            try {
                setDateRange(toDate, toDate);
                info("Crawling feeds in DESC order: %s", fileNamePrefix);
                crawlList(topicKeyword, fileNamePrefix);

                // With 100 pages the day may hold more feeds, so crawl it again in ascending order
                final int maxPage = parseMaxPage();
                // Only an exact 100 triggers the second pass; parseMaxPage returns 0 when the
                // pager is missing, which skips it.
                if (maxPage == 100) {
                    info("Crawling feeds in ASC order: %s", fileNamePrefix);
                    setFilters(false);
                    // Changing the sort only takes effect after the load-data button, the same one
                    // setDateRange clicks, is pressed again.
                    PageUtils.click(driver, By.cssSelector(".pt15 button.ant-btn-primary"));
                    PageUtils.WaitTime.Normal.execute();
                    final String logIdASC = getProfile() + "-" + topicKeyword.key() + "-" + fileNamePrefix + "-crawlList-asc";
                    // The ascending pass has its own log so that a retried day does not repeat it.
                    if (mysql.readById(logIdASC, ActionLog.class, this) == null) {
                        crawlList(topicKeyword, fileNamePrefix);
                        mysql.insert(new ActionLog(logIdASC), this);
                    } else {
                        warn("Skip crawling list (ASC) due to done already: %s", logIdASC);
                    }
                }
            } catch (final WebDriverException e) {
                logger.error("Unable to crawl list: ", e);
                error("Browser might has died, restart driver: %s", e.getMessage());
                final String driverId = option.getWorkerId() + "-dev";
                // The old browser is closed before a new one is started under the same id, then
                // login and topic selection are redone, because the new session starts from
                // scratch.
                closeDriver(driverId);
                driver = startDriver(driverId);
                login();
                switchTopic(topicKeyword);
                PageUtils.WaitTime.Normal.execute();
                continue;
            }
            mysql.insert(new ActionLog(logId), this);
            toDate = DateHelper.minusDays(toDate, 1);
            PageUtils.WaitTime.Shorter.execute();
        }
    }

    /**
     * Reads the simple pager's title and parses the number after "/", e.g. "1/57" gives 57;
     * without a pager it returns 0.
     */
    private int parseMaxPage() {
        try {
            final WebElement element = driver.findElement(By.className("ant-pagination-simple-pager"));
            final String text = element.getAttribute("title");
            return Tools.parseIntNumeric(StringUtils.substringAfter(text, "/"));
        } catch (NoSuchElementException e) {
            return 0;
        }
    }

    /**
     * Goes through the condition rows on the page and, in three of them, clicks the radio option
     * whose label contains the wanted text. In the sort row, desc picks between the descending and
     * ascending labels. Rows not found are simply not touched; a NoSuchElementException becomes a
     * BusinessException.
     */
    private void setFilters(final boolean desc) {
        try {
            final List<WebElement> elements = driver.findElements(By.tagName("yqt-app-condition-setting-item"));
            for (WebElement element : elements) {
                if (StringUtils.contains(element.getText(), "结果呈现")) {
                    final List<WebElement> subElms = element.findElements(By.className("ant-radio-button-wrapper"));
                    for (WebElement subElm : subElms) {
                        if (StringUtils.contains(subElm.getText(), "全部信息")) {
                            PageUtils.click(driver, subElm);
                            break;
                        }
                    }
                } else if (StringUtils.contains(element.getText(), "信息类型")) {
                    final List<WebElement> subElms = element.findElements(By.className("ant-radio-button-wrapper"));
                    for (WebElement subElm : subElms) {
                        if (StringUtils.contains(subElm.getText(), "全部")) {
                            PageUtils.click(driver, subElm);
                            break;
                        }
                    }
                } else if (StringUtils.contains(element.getText(), "信息排序")) {
                    final List<WebElement> subElms = element.findElements(By.className("ant-radio-button-wrapper"));
                    final String matchText = desc ? "时间降序" : "时间升序";
                    for (WebElement subElm : subElms) {
                        if (StringUtils.contains(subElm.getText(), matchText)) {
                            PageUtils.click(driver, subElm);
                            break;
                        }
                    }
                }
            }
            PageUtils.WaitTime.Shortest.execute();
        } catch (NoSuchElementException e) {
            logger.error("Unable to find filters: ", e);
            throw new Exceptions.BusinessException("Unable to find filters");
        }
    }

    /**
     * Retries until the loaded list shows the start date. Each round opens the custom range, picks
     * both dates, closes any range or OK popup that appears, applies descending filters and
     * reloads the data. It then checks the result, and on a mismatch refreshes the page and waits
     * before trying again. There is no retry limit, and fewer or more than two date pickers stop
     * the run.
     */
    private void setDateRange(final Date fromDate, final Date toDate) {
        while (true) {
            triggerDateRange();

            try {
                final List<WebElement> dateElms = driver.findElements(By.tagName("nz-date-picker"));
                if (dateElms.size() != 2) {
                    throw new Exceptions.BusinessException("Unable to find date range boxes");
                }

                WebElement fromElm = dateElms.get(0).findElement(By.tagName("input"));
                setDate(fromElm, fromDate);
                WebElement toElm = dateElms.get(1).findElement(By.tagName("input"));
                setDate(toElm, toDate);
                PageUtils.WaitTime.Shortest.execute();

                // Each optional popup is clicked only if it becomes clickable within the shortest
                // wait, so a missing popup does not stop the flow.
                if (PageUtils.clickable(driver, By.className("ant-picker-ranges"), PageUtils.WaitTime.Shortest)) {
                    PageUtils.click(driver, By.cssSelector(".ant-picker-ranges button.ant-picker-ranges"));
                    PageUtils.WaitTime.Shortest.execute();
                }

                final By byClose = By.cssSelector(".ant-picker-ok>button.ant-btn-sm");
                if (PageUtils.clickable(driver, byClose, PageUtils.WaitTime.Shortest)) {
                    PageUtils.click(driver, byClose);
                    PageUtils.WaitTime.Shortest.execute();
                }

                final By byDateRangeConfirm = By.cssSelector(".cdk-overlay-connected-position-bounding-box .ant-btn-primary");
                if (PageUtils.clickable(driver, byDateRangeConfirm, PageUtils.WaitTime.Shortest)) {
                    PageUtils.click(driver, byDateRangeConfirm);
                }

                // Filters are set after the dates, so the first crawl of every day is descending;
                // crawlAll switches to ascending afterwards when needed.
                setFilters(true);
                final By byLoadData = By.cssSelector(".pt15 button.ant-btn-primary");
                PageUtils.click(driver, byLoadData);
                PageUtils.WaitTime.Normal.execute();

                if (!validateDateRange(fromDate)) {
                    error("Fail to set date range, reloading page and retry");
                    driver.navigate().refresh();
                    PageUtils.WaitTime.Ten.execute();
                } else {
                    break;
                }
            } catch (NoSuchElementException e) {
                throw new Exceptions.BusinessException("Unable to find date range input boxes");
            }
        }
    }

    /**
     * Opens the picker for one input and steps one month at a time towards the target, reading the
     * header's year and month again after each click. When they match, it clicks the day cell and
     * confirms. The comparison relies on DateHelper.getMonth using the same numbering as the
     * header text.
     */
    private void setDate(final WebElement element, final Date date) {
        info("Trigger date picker");
        PageUtils.click(driver, element);

        final int year = DateHelper.getYear(date);
        final int month = DateHelper.getMonth(date);
        final int day = DateHelper.getDay(date);
        // year*100+month keeps months in order across year ends: December of year N gives
        // N*100+12, which is below (N+1)*100+1.
        final int yearMonth = year * 100 + month;

        info("Navigating to date");
        try {
            while (true) {
                final WebElement yearBtn = driver.findElement(By.className("ant-picker-header-year-btn"));
                final WebElement monthBtn = driver.findElement(By.className("ant-picker-header-month-btn"));
                final int yearCurrent = Tools.parseIntNumeric(yearBtn.getText());
                final int monthCurrent = Tools.parseIntNumeric(monthBtn.getText());
                final int yearMonthCurrent = yearCurrent * 100 + monthCurrent;
                if (yearMonth == yearMonthCurrent) {
                    final List<WebElement> dayElms = driver.findElements(By.className("ant-picker-cell-in-view"));

                    // Relies on the in-view cells being the month's days in order, so day 15 is
                    // index 14.
                    final WebElement dayElm = dayElms.get(day - 1);
                    PageUtils.click(driver, dayElm);
                    PageUtils.WaitTime.Shortest.execute();
                    PageUtils.click(driver, By.cssSelector(".ant-picker-ok>button.ant-btn-primary"));
                    PageUtils.WaitTime.Shortest.execute();
                    success("Date set: %d-%d-%d", year, month, day);
                    break;
                } else {
                    info("Navigate to month of: %d -> %d", yearMonthCurrent, yearMonth);
                    // Moving forward when the shown month is earlier and back otherwise, one click
                    // per loop, reaches the target in as many clicks as there are months between
                    // them.
                    final String navClassName = yearMonthCurrent < yearMonth ? "ant-picker-header-next-btn" : "ant-picker-header-prev-btn";
                    PageUtils.click(driver, By.className(navClassName));
                    PageUtils.WaitTime.Shortest.execute();
                }
            }
        } catch (NoSuchElementException e) {
            throw new Exceptions.BusinessException(String.format("Unable to set date: %d-%d-%d", year, month, day));
        }
    }

    /**
     * Builds "MM-dd 00:00:00" from the start date and returns true when any radio button's text
     * contains it; the end date is not checked.
     */
    private boolean validateDateRange(final Date fromDate) {
        final String fromDateText = DateFormatUtils.format(fromDate, "MM-dd") + " 00:00:00";
        final List<WebElement> elements = driver.findElements(By.className("ant-radio-button-wrapper"));
        for (WebElement element : elements) {
            if (StringUtils.contains(element.getText(), fromDateText)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks for the radio button whose label contains the custom-range text and clicks the first
     * match. There are up to 5 rounds of 6 attempts, with a long wait after each miss and a page
     * refresh after each round. After all 30 misses it throws a BusinessException.
     */
    private void triggerDateRange() {
        final int maxOut = 5;
        final int maxInner = 6;
        for (int i = 0; i < maxOut; i++) {
            for (int j = 0; j < maxInner; j++) {
                try {
                    final List<WebElement> elements = driver.findElements(By.className("ant-radio-button-wrapper"));
                    for (final WebElement element : elements) {
                        if (StringUtils.contains(element.getText(), "自定义")) {
                            PageUtils.click(driver, element);
                            return;
                        }
                    }
                } catch (NoSuchElementException ignored) {
                }
                warn("Unable to to find date range trigger button, retrying: %d/%d", j, maxInner);
                PageUtils.WaitTime.Ten.execute();
            }
            warn("Unable to find date range trigger button, reloading page: %d/%d", i, maxOut);
            driver.navigate().refresh();
        }

        throw new Exceptions.BusinessException("Unable to trigger date range");
    }

    /**
     * Pages through the whole list first so that every page's list request shows up in the
     * browser's performance log, then scans the log for /getSearchList entries. Each response with
     * data is written to the topic directory as prefix-timestamp.json. The entry timestamp is the
     * id for both the file name and the ActionLog, which is keyed by topic name rather than
     * profile.
     */
    private void crawlList(final TopicKeyword topicKeyword, final String fileNamePrefix) {
        info("Fetching list");
        turnPages();

        final File dir = topicKeyword.toDir();
        // The wait gives the last page's response time to reach the log before it is read.
        PageUtils.WaitTime.Normal.execute();
        // The list responses are read back from the browser's performance log
        final LogEntries entries = driver.manage().logs().get("performance");
        for (LogEntry entry : entries) {
            if (!StringUtils.contains(entry.getMessage(), "/getSearchList")) {
                continue;
            }
            final long id = entry.getTimestamp();
            final JSONObject data = parseResponse(entry);
            if (data == null) {
                warn("No data found of response: %d", id);
                continue;
            }
            final String logId = "sina-po-feeds-" + topicKeyword.getName() + "-" + id;
            final ActionLog log = mysql.readById(logId, ActionLog.class, this);
            if (log != null) {
                warn("Skip response due to saved already: %s", logId);
                continue;
            }
            info("Saving feeds: %s-%d", fileNamePrefix, id);
            final File fileData = FileUtils.getFile(dir, fileNamePrefix + "-" + id + ".json");
            Tools.writeStringToFile(fileData, JSONObject.toJSONString(data));
            mysql.insert(new ActionLog(logId), this);
        }
    }

    /**
     * Reads a DevTools event from the log entry and, for Network.responseReceived only, asks
     * Chrome for the response body via the CDP command Network.getResponseBody with the event's
     * requestId. It returns the body's "data" object, or null for other events, a driver error,
     * invalid JSON or a body without data.
     */
    private JSONObject parseResponse(final LogEntry entry) {
        final JSONObject json = JSONObject.parseObject(entry.getMessage());
        final JSONObject messageObj = json.getJSONObject("message");
        final String method = messageObj.getString("method");
        if (!"Network.responseReceived".equals(method)) {
            return null;
        }
        final JSONObject params = messageObj.getJSONObject("params");
        final String requestId = params.getString("requestId");
        final Map<String, Object> commandParams = new HashMap<>();
        commandParams.put("requestId", requestId);
        try {
            // The cast requires the driver to be a ChromeDriver, since CDP commands are
            // Chrome-specific.
            final Object response = ((ChromeDriver) driver).executeCdpCommand("Network.getResponseBody", commandParams);
            final Map<String, String> map = (Map<String, String>) response;
            if (response == null) {
                return null;
            }
            final JSONObject object = JSONObject.parseObject(map.get("body"));
            return object == null ? null : object.getJSONObject("data");
        } catch (WebDriverException e) {
            error("Driver error in fetching ajax response: %s", e.getMessage());
            logger.error("Error: ", e);
        } catch (JSONException e) {
            error("Invalid json response: %s", e.getMessage());
        }
        return null;
    }

    /**
     * Clicks next until the next button's class contains "disabled" or the button is gone. page
     * and maxPage only drive the log, so the loop does not depend on the pager count.
     */
    private void turnPages() {
        final int maxPage = parseMaxPage();
        info("Turning pages: %d", maxPage);
        int page = 0;
        while (true) {
            page++;
            info("Turning page: %d/%d", page, maxPage);
            try {
                final WebElement element = driver.findElement(By.cssSelector(".ant-pagination-next"));
                if (!StringUtils.contains(element.getAttribute("class"), "disabled")) {
                    final WebElement nextElm = element.findElement(By.tagName("a"));
                    PageUtils.click(driver, nextElm);
                    PageUtils.WaitTime.Normal.execute();
                } else {
                    info("Page end: %d/%d", page, maxPage);
                    break;
                }
            } catch (NoSuchElementException e) {
                warn("Next page button not exists, might end already: %d/%d", page, maxPage);
                break;
            }
        }
    }

    /**
     * Selects the topic in the tree by name, or creates it when no node matches, in which case no
     * window switch happens. A node that already contains an "act" element counts as active and is
     * not clicked. Otherwise the click opens the topic in another window, and the driver switches
     * to the first handle in the set that is not the current one.
     */
    private void switchTopic(final TopicKeyword topicKeyword) {
        final WebElement element = findTopicElement(topicKeyword.getName());
        if (element == null) {
            createTopic(topicKeyword);
            return;
        }
        try {
            element.findElement(By.className("act"));
        } catch (NoSuchElementException e) {
            PageUtils.click(driver, element);
            final Set<String> handles = driver.getWindowHandles();
            final String currentHandle = driver.getWindowHandle();
            for (String handle : handles) {
                if (!StringUtils.equals(currentHandle, handle)) {
                    driver.switchTo().window(handle);
                    PageUtils.WaitTime.Normal.execute();
                    break;
                }
            }
        }
    }

    /**
     * Opens the creation page, clicks the second of exactly two create buttons, fills in the topic
     * name and writes the keywords into the editor, then goes through the wizard with a fixed
     * series of clicks and waits. Each click depends on the dialog state left by the one before,
     * so the order and waits matter.
     */
    private void createTopic(final TopicKeyword topicKeyword) {
        driver.get("http://yuqing.sina.com/staticweb/#/yqmonitor/create?tid=");
        PageUtils.WaitTime.Normal.execute();

        try {
            final List<WebElement> elements = driver.findElements(By.className("create_btn"));
            if (elements.size() != 2) {
                throw new Exceptions.BusinessException("Unable to find create button when creating topic: " + topicKeyword.getName());
            }
            PageUtils.click(driver, elements.get(1));
            PageUtils.WaitTime.Shorter.execute();
        } catch (NoSuchElementException e) {
            throw new Exceptions.BusinessException("Unable to find create button when creating topic: " + topicKeyword.getName());
        }

        try {
            final By by = By.cssSelector("input[placeholder=请输入方案名称]");
            driver.findElement(by);
            PageUtils.setValue(driver, by, topicKeyword.getName());
        } catch (NoSuchElementException e) {
            throw new Exceptions.BusinessException("Unable to find input for topic name");
        }

        try {
            final WebElement element = driver.findElement(By.cssSelector(".textarea_senior>div"));
            PageUtils.setText(driver, element, topicKeyword.getKeywords());
        } catch (NoSuchElementException e) {
            throw new Exceptions.BusinessException("Unable to find textarea for topic keywords");
        }

        PageUtils.WaitTime.Shortest.execute();
        PageUtils.click(driver, By.cssSelector(".creat-footer>button.ant-btn-primary"));
        PageUtils.WaitTime.Shorter.execute();
        PageUtils.click(driver, By.cssSelector(".precise_tab_2 .ant-checkbox-input"));
        PageUtils.WaitTime.Shortest.execute();
        PageUtils.click(driver, By.cssSelector(".precise_tab_center button.ant-btn-primary"));
        PageUtils.WaitTime.Shortest.execute();
        PageUtils.click(driver, By.cssSelector(".creat-footer button.ant-btn-primary"));
        PageUtils.WaitTime.Short.execute();
        PageUtils.click(driver, By.cssSelector(".ant-result-extra>a.ant-btn"));
        PageUtils.WaitTime.Normal.execute();
    }

    /**
     * Returns the first tree node whose text contains the name, ignoring case, so a name that is
     * part of a longer topic name can match that topic; returns null when none match.
     */
    private WebElement findTopicElement(final String topicName) {
        try {
            final List<WebElement> list = driver.findElements(By.cssSelector("cdk-virtual-scroll-viewport nz-tree-node"));
            if (list.isEmpty()) {
                return null;
            }
            for (WebElement element : list) {
                if (StringUtils.containsIgnoreCase(element.getText(), topicName)) {
                    return element;
                }
            }
        } catch (NoSuchElementException ignored) {
        }
        return null;
    }

    /**
     * Loads the list page and treats the session as logged in when the status is 200 and no
     * exception element, register button or login form is present. Otherwise it asks the user
     * through a confirmation dialog to log in by hand, and throws if the user declines.
     */
    private void login() {
        info("Logging into sina yuqing");
        driver.get("http://yuqing.sina.com/staticweb/#/yqmonitor/index/yqpage/yqlist?tid=");
        PageUtils.WaitTime.Normal.execute();
        final Long status = PageUtils.getPageStatus(driver);
        if (status == 200L
                && !PageUtils.exists(driver, By.tagName("exception"))
                && !PageUtils.exists(driver, By.className("register-btn"))
                && !PageUtils.exists(driver, By.className("login-form"))) {
            info("Logged in already");
            return;
        }
        if (!UITools.confirmed("请手动登录新浪舆情通")) {
            throw new Exceptions.BusinessException("Please login to sina yuqing manually");
        }
        success("Logged in manually");
    }

    /**
     * A feed without comment data yields one FeedAuthor built from the feed itself. A comment
     * yields up to two, one from its comment-author JSON and one from its content-author JSON; a
     * null parse result is skipped.
     */
    private void updateFeedAuthor(final SinaFeed feed) {
        if (StringUtils.isBlank(feed.getCommentPojoText())) {
            final FeedAuthor author = new FeedAuthor(feed);
            saveAuthor(author);
        } else {
            final SinaCommentAuthor commentAuthor = JSONObject.parseObject(feed.getCommentAuthorText(), SinaCommentAuthor.class);
            if (commentAuthor != null) {
                final FeedAuthor author = new FeedAuthor(commentAuthor, feed);
                saveAuthor(author);
            }

            final SinaContentAuthor contentAuthor = JSONObject.parseObject(feed.getContentAuthorText(), SinaContentAuthor.class);
            if (contentAuthor != null) {
                final FeedAuthor author = new FeedAuthor(contentAuthor, feed);
                saveAuthor(author);
            }
        }
    }

    /**
     * Inserts an unknown author. For a known one, it writes only when record.update reports a
     * change, which saves a database write per unchanged author.
     */
    private void saveAuthor(final FeedAuthor author) {
        final FeedAuthor record = mysql.readById(author.getSlug(), FeedAuthor.class, this);
        if (record == null) {
            mysql.insert(author, this);
            return;
        }
        if (!record.update(author)) {
            return;
        }
        mysql.update(record, this);
    }

    /**
     * Manual entry point: clears leftover web driver processes, runs with a visible browser and
     * crawls a fixed requirement id. It calls crawl directly after connecting the databases, so
     * aiHelper.init from run is not called, and the process exits when crawl returns.
     */
    public static void main(String[] args) {
        final POFeedCrawler bean = ApplicationContext.getBean(POFeedCrawler.class);
        ProcessCleaner.cleanWebDriver();
        bean.setOption(new AIWriterOption());
        bean.getOption().setHeadless(false);
        bean.start();

        bean.getOption().setQueueMessage("209");
        bean.option = (AIWriterOption) bean.getOption();
        bean.mysql.connect();
        bean.localDB.connect();
        bean.crawl();
        System.exit(0);
    }

}
