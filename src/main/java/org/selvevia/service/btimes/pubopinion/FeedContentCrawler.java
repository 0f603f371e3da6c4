/*
 * Fetches the full text of a feed from its detail page. It loads the page in a browser whose
 * network responses are captured, picks out the detail JSON response, stores it as the feed's
 * content and then marks the feed as fetched. run connects and calls startCrawl, which handles one
 * feed id taken from the queue message; subclasses override startCrawl and reuse fetchContent.
 * Wrapped browsers sit in a static map shared by every instance, keyed by profile, worker id and
 * any further suffix the caller adds.
 */
package org.selvevia.service.btimes.pubopinion;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.google.inject.Inject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.selvevia.database.MySQLDBManager;
import org.selvevia.model.Exceptions;
import org.selvevia.model.ServiceOption;
import org.selvevia.model.btimes.pubopinion.Feed;
import org.selvevia.model.btimes.pubopinion.FeedContent;
import org.selvevia.model.btimes.pubopinion.HARDriver;
import org.selvevia.service.BaseService;
import org.selvevia.utils.PageUtils;
import org.selvevia.utils.QingboUtils;
import org.selvevia.utils.RabbitMQContainer;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeedContentCrawler extends BaseService {
    private static final Logger logger = LoggerFactory.getLogger(FeedContentCrawler.class);

    @Inject
    MySQLDBManager mysql;
    /**
     * Shared by all instances and threads; the code shown adds entries but never removes any.
     */
    static final ConcurrentHashMap<String, HARDriver> drivers = new ConcurrentHashMap<>();

    @Override
    public void run(ServiceOption option) {
        mysql.connect();
        listenStatus();
        try {
            listenStatus();
            // Only ConcurrentStopException is caught; it stops the queue manager registered under
            // this profile. Other exceptions, JobFailException included, reach the caller.
            startCrawl();
        } catch (Exceptions.ConcurrentStopException e) {
            logger.error("Job stop already, start closing channels");
            RabbitMQContainer.queueManagers.get(getProfile()).stop();
        }
    }

    /**
     * An id seen before gets its cached wrapper back. Otherwise the inherited driver field is
     * wrapped as it stands at this call, which is why startCrawl calls startDriver first.
     */
    HARDriver startHARDriver(String driverId) {
        if (drivers.containsKey(driverId)) {
            return drivers.get(driverId);
        }
        HARDriver harDriver = new HARDriver(driver);
        drivers.put(driverId, harDriver);
        return harDriver;
    }

    void startCrawl() {
        // NumberUtils.toInt gives 0 for a message that is not a number, so such a message looks up
        // feed id 0. A feed that cannot be found is skipped without error.
        int feedId = NumberUtils.toInt(option.getQueueMessage());
        Feed feed = mysql.readById(feedId, Feed.class);
        if (feed == null) {
            return;
        }
        if (feed.isContentFetched()) {
            success("Feed content fetched already before: " + feedId);
            return;
        }

        String driverId = getProfile() + "-" + option.getWorkerId();
        startDriver(driverId);
        HARDriver harDriver = startHARDriver(driverId);
        if (!fetchContent(harDriver, feed)) {
            throw new Exceptions.JobFailException("Job fail: " + feedId);
        }
    }

    /**
     * Returns true only after the content row and the contentFetched flag are saved; when it
     * returns false, nothing has been written to the database.
     */
    boolean fetchContent(HARDriver harDriver, Feed feed) {
        WebDriver driver = harDriver.getDriver();
        String url = String.format("https://yuqing.gsdata.cn/nindex/publicSentiment/detail?data=%s,%s",
                feed.getNewsId(), feed.getNewsSimHash());
        int feedId = feed.getId();
        driver.get(url);
        listenStatus();
        // wait for result loading
        PageUtils.WaitTime.Normal.execute();

        // The guest check runs after the wait. After access, the responses already captured are
        // read without reloading the page.
        if (QingboUtils.isGuest(driver)) {
            QingboUtils.access(this, driver, option.getWorkerId());
        }

        listenStatus();
        FeedContent content = fetchContent(harDriver);

        listenStatus();

        // if could not fetch content
        if (content == null) {
            String message = String.format("Fail to fetch content of: feed=%s, worker=%d", feedId, option.getWorkerId());
            error(message);
            return false;
        } else {
            // content fetched but blank while the page still shows text: treat as failure
            if (StringUtils.isBlank(content.getNewsContent())) {
                // If the page has no content element, or the element's text is blank, the blank
                // content is accepted and saved.
                try {
                    WebElement element = harDriver.getDriver().findElement(By.className("content"));
                    if (StringUtils.isNotBlank(element.getText())) {
                        String message = String.format(
                                "Feed content is blank: feed=%s, worker=%d", feedId, option.getWorkerId());
                        error(message);
                        return false;
                    }
                } catch (NoSuchElementException e) {
                    // no more action
                }
            }
        }
        info(String.format("Content fetch successfully: feed=%s, worker=%d", feedId, option.getWorkerId()));

        // Content rows are keyed by the feed id as a string; an update writes only the two content
        // columns.
        FeedContent row = mysql.readById(String.valueOf(feedId), FeedContent.class);
        if (row == null) {
            content.setId(String.valueOf(feedId));
            mysql.insert(content, this);
        } else {
            row.setNewsContent(content.getNewsContent());
            row.setNewsVideoContent(content.getNewsVideoContent());
            mysql.update(row, this, "newsContent,newsVideoContent");
        }

        // The flag is set last, so an exception while saving content leaves the feed unfetched and
        // able to be fetched again.
        feed.setContentFetched(true);
        mysql.update(feed, this, "contentFetched");

        success(String.format("Feed content saved to database: feed=%s, worker=%d", feedId, option.getWorkerId()));
        return true;
    }

    /**
     * Scans the captured responses for one whose URL contains the detail path and parses it. A
     * JSONException is logged and the scan goes on to the next entry. Returns null when no entry
     * yields content, or when the matching body parses to null.
     */
    FeedContent fetchContent(HARDriver harDriver) {
        for (Map.Entry<String, String> response : harDriver.getResponses().entrySet()) {
            if (StringUtils.contains(response.getKey(), "/publicSentiment/getNewsDetail")) {
                try {
                    JSONObject object = JSON.parseObject(response.getValue());
                    return object == null ? null : object.getObject("data", FeedContent.class);
                } catch (JSONException e) {
                    error("Invalid detail response: " + e.getMessage());
                }
            }
        }
        return null;
    }

}
