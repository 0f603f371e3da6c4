/*
 * Takes a queue message of the form "topicId:flag", makes sure the topic's company group and
 * platform topic exist on the Qingbo side, and then pulls the topic's feed list page by page over
 * one or more date ranges. Each feed is upserted into MySQL together with a separate content row.
 * run connects the database, starts the driver and logs in before startCrawl parses the message.
 * crawlList picks either the preset ranges or one recent range, and crawlListByRange fetches pages
 * in concurrent batches that share a latch and a first-failure slot. checkTopic and listenStatus
 * are called between remote and database steps so the work can be cut short mid-crawl.
 */
package org.selvevia.service.btimes.pubopinion;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingWorker;

import org.selvevia.database.MySQLDBManager;
import org.selvevia.model.ActionLog;
import org.selvevia.model.Exceptions;
import org.selvevia.model.ServiceOption;
import org.selvevia.model.Storage;
import org.selvevia.model.btimes.legal.LegalCompany;
import org.selvevia.model.btimes.pubopinion.Feed;
import org.selvevia.model.btimes.pubopinion.FeedContent;
import org.selvevia.model.btimes.pubopinion.FeedTopic;
import org.selvevia.service.BaseService;
import org.selvevia.utils.DateHelper;
import org.selvevia.utils.QingboUtils;
import org.selvevia.utils.RabbitMQContainer;
import org.selvevia.utils.Tools;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.nutz.dao.Cnd;
import org.nutz.dao.FieldFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeedCrawler extends BaseService {
    private final static Logger logger = LoggerFactory.getLogger(FeedCrawler.class);

    @Inject
    private MySQLDBManager mysql;

    /**
     * Id of the Storage row whose content holds the platform's topic quota; fetchMaxTopics turns a
     * missing row into 0.
     */
    private static final String MAX_TOTAL_TOPICS_KEY = "qingbo-total-topics";

    /**
     * Only ConcurrentStopException is caught here, and it stops this profile's queue manager; any
     * other exception leaves run unchanged.
     */
    @Override
    public void run(ServiceOption option) {
        mysql.connect();
        startDriver();
        QingboUtils.access(this, driver);
        try {
            startCrawl();
        } catch (Exceptions.ConcurrentStopException e) {
            logger.error("Job stop already, start closing channels");
            RabbitMQContainer.queueManagers.get(getProfile()).stop();
            return;
        }
    }

    /**
     * The message must split into exactly two tokens, e.g. "42:1" means topic 42 with a full crawl
     * and "42:0" means a latest-only crawl. StringUtils.split drops empty tokens, so "42:" yields
     * one part and is rejected. A non-numeric id becomes 0 through NumberUtils.toInt.
     */
    private void startCrawl() {
        String message = option.getQueueMessage();
        String[] parts = StringUtils.split(message, ":");
        if (parts.length != 2) {
            error(String.format("Invalid message format: message=%s", message));
            return;
        }
        int topicId = NumberUtils.toInt(parts[0]);
        boolean all = StringUtils.equals(parts[1], "1");
        crawlList(topicId, all);
    }

    /**
     * 任务队列会尝试创建主题组和话题，但如果在前端手动覆盖创建，这里也有兜底的创建方法
     *
     * @param company 公司信息
     * @param topic   话题信息
     * @return 如果话题有 platformTopicId 则创建跳过并返回 true，否则调用接口创建并更新回数据表
     */
    private boolean createGroupAndTopic(LegalCompany company, FeedTopic topic) {
        listenStatus();
        JSONObject topicsData = QingboUtils.fetchTopics(this);
        listenStatus();
        int totalTopics = QingboUtils.parseTotalTopics(topicsData);
        int maxTopics = fetchMaxTopics();
        // Example: with a quota of 50 and 50 topics already on the platform, a topic with platform
        // id 0 is refused, while one with id 7 goes on. A missing quota row gives 0, so every
        // topic that has no platform id is refused.
        if (maxTopics <= totalTopics && topic.getPlatformTopicId() <= 0) {
            // 如果 topic 存在 platform topic id 则不受 topics 限制的影响
            error(String.format("Unable to create topic due to each max topics: %s, %d", topic.getTitle(), maxTopics));
            return false;
        }

        listenStatus();
        // Remote data is synced into both rows and saved before any group or topic is created. The
        // checks that follow therefore see the ids the platform already knows.
        QingboUtils.syncTopicData(topicsData, company, topic);
        mysql.update(company, LegalCompany.class);
        mysql.update(topic, FeedTopic.class);

        listenStatus();
        // group
        if (company.getPlatformGroupId() == 0) {
            int groupId = QingboUtils.createTopicGroup(company, this);
            listenStatus();
            if (groupId <= 0) {
                error("Fail to create topic group: " + company.getName());
                return false;
            }
            company.setPlatformGroupId(groupId);
            mysql.update(company, LegalCompany.class);
        }

        // An existing platform id skips creation, but the group step above has still run for the
        // company.
        if (topic.getPlatformTopicId() > 0) {
            return true;
        }
        int topicId = QingboUtils.createTopic(company, topic, this);
        listenStatus();
        if (topicId <= 0) {
            error("Fail to create topic: " + topic.getTitle());
            return false;
        }
        topic.setPlatformTopicId(topicId);
        mysql.update(topic, FeedTopic.class);
        return true;
    }

    private int fetchMaxTopics() {
        Storage storage = mysql.readById(MAX_TOTAL_TOPICS_KEY, Storage.class);
        if (storage == null) {
            return 0;
        }
        return NumberUtils.toInt(storage.getContent());
    }


    /**
     * Rereads the row on every call, so a topic set to active -1 while a crawl runs is noticed at
     * the next check and stops the job with JobStopException.
     */
    private FeedTopic checkTopic(int topicId) {
        FeedTopic topic = mysql.readById(topicId, FeedTopic.class);
        if (topic.getActive() == -1) {
            throw new Exceptions.JobStopException("Topic list crawling is stopped: " + topic);
        }
        return topic;
    }

    /**
     * Full mode uses the preset ranges from QingboUtils.getRanges. Latest mode builds a single
     * range from fetchStartDate up to the current time.
     */
    private void crawlList(int topicId, boolean all) {
        FeedTopic topic = checkTopic(topicId);
        LegalCompany company = mysql.readById(topic.getCompanyId(), LegalCompany.class);
        if (!createGroupAndTopic(company, topic)) {
            return;
        }
        listenStatus();
        success("Topic and group are created/synced successfully, start crawling");
        List<String[]> ranges;
        if (all) {
            ranges = QingboUtils.getRanges();
        } else {
            ranges = new ArrayList<>();
            String realStart = fetchStartDate(topicId);
            String[] range = new String[]{realStart, DateFormatUtils.format(DateHelper.nowDate(), "yyyy-MM-dd HH:mm:ss")};
            ranges.add(range);
        }
        for (String[] range : ranges) {
            checkTopic(topicId);
            listenStatus();
            // The key holds both range bounds. In latest mode the end is the current time, so its
            // key differs on each run and is never skipped; only the preset full-crawl ranges
            // repeat.
            String key = String.format("topic-crawl-list-range-%d-%s-%s", topicId, range[0], range[1]);
            ActionLog log = mysql.readById(key, ActionLog.class, this);
            if (log != null) {
                warn(String.format("Skip crawl list by range due to crawled already: %s", key));
                continue;
            }
            crawlListByRange(topic, range);
            // Recorded only after crawlListByRange returns normally. A failed page makes that
            // method throw, so the range has no log and is crawled again next time.
            mysql.insert(new ActionLog(key), this);
        }
        success(String.format("Feed list crawled: topicId=%d, type=%s", topicId, all ? "All" : "Latest"));
    }

    // 采集范围：库中该话题最新推文发布时间前一个小时至当前时间
    private String fetchStartDate(int topicId) {
        // Sorting by newsPosttime descending makes fetch return the newest stored feed of this
        // topic. For example, a newest post time of 14:20 gives a start of 13:20.
        Cnd cnd = Cnd.where("topicId", "=", topicId);
        cnd.orderBy("newsPosttime", "DESC");
        Feed feed = mysql.fetch(Feed.class, cnd);
        // With no stored feed the range starts where the full crawl's first range does.
        if (feed == null) {
            return QingboUtils.getRanges().get(0)[0];
        }
        Date date = feed.getNewsPosttime();
        Date startDate = new Date(date.getTime() - (1 * 60 * 60 * 1000)); // 1 hour ago
        return DateFormatUtils.format(startDate, "yyyy-MM-dd HH:mm:ss");
    }

    private void crawlListByRange(FeedTopic topic, String[] range) {
        int page = 1;
        int size = 100;
        // first time for detecting range total
        JSONObject result = QingboUtils.crawlPage(topic, 1, size, range, this);
        listenStatus();
        JSONObject data = result.getJSONObject("data");
        int total = data.getInteger("total");
        // Example: total 250 with size 100 gives maxPage 3. A total of 0 gives 0, so no page is
        // fetched.
        int maxPage = Tools.ceilDiv(total, size);
        primary(String.format("Crawling topic(%s) by range(%s): total=%d, maxPage=%d", topic, Arrays.toString(range), total, maxPage));
        final FeedCrawler crawler = this;
        // The first failure of a worker, thrown once its batch ends so that the range is not logged.
        final AtomicReference<RuntimeException> failure = new AtomicReference<>();
        while (page <= maxPage) {
            listenStatus();
            // Pages run in batches of at most ten. With maxPage 23 the batches are 1-10, 11-20 and
            // 21-23, and the last latch counts 3.
            int end = Math.min(maxPage, page + 9);
            int count = end - page + 1;
            CountDownLatch latch = new CountDownLatch(count);
            while (page <= end) {
                listenStatus();
                info(String.format("Fetching feeds: %s, page %d/%d, range=%s", topic, page, maxPage, Arrays.toString(range)));
                final int finalPage = page;
                // Each page runs on its own SwingWorker thread, so up to ten pages of one batch
                // import concurrently through the shared mysql manager.
                new SwingWorker<Void, Void>() {

                    @Override
                    protected Void doInBackground() {
                        try {
                            checkTopic(topic.getId());
                            listenStatus();
                            JSONObject result = QingboUtils.crawlPage(topic, finalPage, size, range, crawler);
                            listenStatus();
                            // data list -> total, prevPage, nextPage, paginate, list
                            JSONObject data = result.getJSONObject("data");
                            String listContent = data.getString("list");
                            List<Feed> list = JSON.parseArray(listContent, Feed.class);
                            listenStatus();
                            importList(topic, list);
                        } catch (Exceptions.ConcurrentStopException e) {
                            error(String.format("Job(%s) stop at: page=%d, range=%s", topic, finalPage, Arrays.toString(range)));
                            failure.compareAndSet(null, e);
                            return null;
                        } catch (RuntimeException e) {
                            failure.compareAndSet(null, e);
                        } finally {
                            // The countdown runs on every exit path, so latch.await returns even
                            // when a page throws.
                            latch.countDown();
                        }
                        return null;
                    }
                }.execute();
                page++;
            }
            try {
                // If this wait is interrupted, the interruption is only logged and the batch check
                // below still runs.
                latch.await();
            } catch (InterruptedException e) {
                logger.error("Error: ", e);
            }
            // The failure is rethrown only after the whole batch ends. Other pages of that batch
            // may already be imported, and later batches are not started.
            if (failure.get() != null) {
                throw failure.get();
            }
        }
    }

    private void importList(FeedTopic topic, List<Feed> list) {
        primary(String.format("Start importing list: topic=%s, size=%d", topic.toString(), list.size()));
        // The locked pattern names the analysis fields and contentFetched so that an update leaves
        // their stored values in place.
        FieldFilter fieldFilter = FieldFilter.create(Feed.class, null,
                "^(sentiment|insult|illegal|related|reason|analyzed|aiUsage|aiResult|cost|contentFetched)$", true);
        for (Feed feed : list) {
            checkTopic(topic.getId());
            listenStatus();
            feed.setTopicId(topic.getId());
            feed.setCompanyId(topic.getCompanyId());
            // Titles are cut to their first 300 characters before saving; shorter titles are kept
            // as they are.
            if (feed.getNewsTitle().length() > 300) {
                feed.setNewsTitle(feed.getNewsTitle().substring(0, 300));
            }
            if (feed.getOriginNewsTitle().length() > 300) {
                feed.setOriginNewsTitle(feed.getOriginNewsTitle().substring(0, 300));
            }
            // every news content save into 2 table
            Feed row = mysql.readById(feed.getNewsId(), Feed.class, this);
            if (row == null) {
                feed = mysql.insert(feed, this);
            } else {
                // do update
                // the field filter keeps the stored AI analyze result and contentFetched
                feed.setId(row.getId());
                mysql.update(feed, fieldFilter, this);
            }
            // The content row is keyed by the feed's database id as text. After an insert, feed is
            // the returned object carrying that id; on an update the id was copied from the stored
            // row.
            String idText = String.valueOf(feed.getId());
            FeedContent contentRow = mysql.readById(idText, FeedContent.class);
            if (contentRow == null) {
                contentRow = new FeedContent();
                contentRow.setId(idText);
                contentRow.setNewsDigest(feed.getNewsDigest());
                contentRow.setOriginNewsDigest(feed.getOriginNewsDigest());
                contentRow.setNewsOCR(feed.getNewsOCR());
                mysql.insert(contentRow, this);
            } else {
                contentRow.setNewsDigest(feed.getNewsDigest());
                contentRow.setOriginNewsDigest(feed.getOriginNewsDigest());
                contentRow.setNewsOCR(feed.getNewsOCR());
                mysql.update(contentRow, FeedContent.class, this);
            }
        }
        success("List imported: " + list.size());
    }
}
