package org.selvevia.service.btimes.pubopinion;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingWorker;

import org.selvevia.model.Exceptions;
import org.selvevia.model.btimes.pubopinion.Feed;
import org.selvevia.model.btimes.pubopinion.HARDriver;
import org.selvevia.utils.QingboUtils;
import org.selvevia.utils.Tools;
import org.apache.commons.lang3.math.NumberUtils;
import org.nutz.dao.Cnd;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches content for every unfetched feed of one topic, ten feeds at a time, using the inherited
 * fetch logic; the ten workers of a page share one browser and take it in turn.
 */
public class BatchFeedContentCrawler extends FeedContentCrawler {
    private static final Logger logger = LoggerFactory.getLogger(BatchFeedContentCrawler.class);

    private AtomicBoolean stop = new AtomicBoolean(false);

    @Override
    void startCrawl() {
        stop.set(false);
        String driverId = getProfile() + "-" + option.getWorkerId();
        // The queue message carries the topic id, and a non-numeric message becomes 0.
        int topicId = NumberUtils.toInt(option.getQueueMessage());
        try {
            WebDriver webDriver = startDriver(driverId);
            // Any WebDriver failure while starting or signing in fails the whole topic job.
            QingboUtils.access(this, webDriver, option.getWorkerId());
        } catch (WebDriverException e) {
            throw new Exceptions.JobFailException("Job fail: " + topicId);
        }

        Cnd cnd = Cnd.where("topicId", "=", topicId)
                .and("contentFetched", "=", 0);

        // The page count is fixed from this single count; e.g. 25 unfetched feeds give ceilDiv(25,
        // 10) = 3 pages.
        int total = mysql.count(Feed.class, cnd, this);
        int size = 10;
        int totalPage = Tools.ceilDiv(total, size);
        for (int page = 1; page <= totalPage; page++) {
            // The stop flag is checked only between pages, so a page already started runs to its
            // end.
            if (stop.get()) {
                throw new Exceptions.ConcurrentStopException();
            }

            // Each page gets its own profile key, so startHARDriver caches one HARDriver per page.
            String profile = getProfile() + "-" + option.getWorkerId() + "-" + page;
            HARDriver harDriver = startHARDriver(profile);

            // Fetched feeds leave the filter, so every page reads the first unfetched ones.
            cnd.limit(1, size);
            List<Feed> list = mysql.query(Feed.class, cnd, this);
            int count = list.size();
            CountDownLatch latch = new CountDownLatch(count);
            for (int i = 0; i < count; i++) {
                Feed feed = list.get(i);
                primary(String.format("Start fetching: %d, %d/%d at page %d of %d",
                        feed.getId(), i, count, page, totalPage));
                new SwingWorker<Void, Void>() {
                    @Override
                    protected Void doInBackground() {
                        // Tries fetchContent up to three times; the workers take the page's browser
                        // in turn, so each reads its own page. A WebDriverException restarts the
                        // attempt. The latch counts down after success, three failures, a stop
                        // exception or any other error, and a stop exception also raises the stop
                        // flag for the remaining pages.
                        while (true) {
                            try {
                                for (int attempt = 1; ; attempt++) {
                                    boolean fetched;
                                    synchronized (harDriver) {
                                        fetched = fetchContent(harDriver, feed);
                                    }
                                    if (fetched) {
                                        success(String.format("Content fetched: " + feed.getId()));
                                        break;
                                    }
                                    if (attempt == 3) {
                                        error("Content not fetched, giving up: " + feed.getId());
                                        break;
                                    }
                                    warn("Content not fetched yet, retrying: " + feed.getId());
                                }
                            } catch (Exceptions.ConcurrentStopException | Exceptions.JobStopException e) {
                                stop.set(true);
                            } catch (WebDriverException e) {
                                error("Web driver error, retrying: " + e.getMessage());
                                continue;
                            } catch (RuntimeException e) {
                                error("Fail to fetch content: " + feed.getId() + ", " + e.getMessage());
                            }
                            latch.countDown();
                            return null;
                        }
                    }
                }.execute();
            }

            try {
                latch.await();
                success(String.format("Finish fetching: page %d of %d", page, totalPage));
            } catch (InterruptedException e) {
                logger.error("Error: ", e);
            }
        }
    }

}
