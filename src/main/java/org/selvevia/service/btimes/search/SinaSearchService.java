/*
 * Crawls Sina search results for one report keyword, first news then video, and stores each result
 * from the last 90 days as a ReportFeed in the local database. run reads the keyword id from the
 * queue message and loads or creates the ReportKeywordSearch tracking row. It skips the job when
 * that row is already finished; otherwise it starts a proxied browser that search drives, and
 * quits it afterwards. searchList walks result pages, parseFeeds turns each page's HTML into
 * feeds, and goToNextPage advances until results run out, grow too old or a page is empty. The
 * tracking row is marked Done only after both passes complete.
 */
package org.selvevia.service.btimes.search;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.selvevia.model.Enums;
import org.selvevia.model.Exceptions;
import org.selvevia.model.ServiceOption;
import org.selvevia.model.btimes.BTExceptions;
import org.selvevia.model.btimes.report.ReportFeed;
import org.selvevia.model.btimes.report.ReportKeyword;
import org.selvevia.model.btimes.report.ReportKeywordSearch;
import org.selvevia.model.btimes.report.ReportRequirement;
import org.selvevia.model.btimes.report.ResearchReport;
import org.selvevia.utils.DateHelper;
import org.selvevia.utils.PageUtils;
import org.selvevia.utils.UITools;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.jetbrains.annotations.NotNull;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

public class SinaSearchService extends AbstractSearchService {

    @Override
    public void run(ServiceOption opt) {
        super.run(opt);

        // NumberUtils.toInt yields 0 for a missing or non-numeric message, and that 0 then goes
        // through the readById lookup like any other id.
        int keywordId = NumberUtils.toInt(option.getQueueMessage());
        int workId = option.getWorkerId();
        primary("Handling message: id=" + keywordId + ", driver=" + workId);
        ReportKeyword reportKeyword = mysql.readById(keywordId, ReportKeyword.class, this);

        if (reportKeyword == null) {
            error("Report keyword not exists: " + keywordId);
            return;
        }

        SearchService searchService = searchService();
        ReportKeywordSearch reportKeywordSearch = getReportKeywordSearch(keywordId, searchService, reportKeyword);

        // Check if it's already finished
        if (reportKeywordSearch.getStatus().finish()) {
            success(String.format(
                    "Search service has been finished already: report=%d, keyword=%s, service=%s -> %s",
                    reportKeyword.getReportId(),
                    reportKeyword.getKeyword(),
                    searchService,
                    reportKeywordSearch.getStatus()));
            return;
        }

        // Run search by job
        try {
            // The driver name is derived from the worker id, so each worker gets its own proxied
            // browser; the finally block quits it even when search throws.
            this.driver = startDriver(workId + "-proxy");
            search(reportKeyword, reportKeywordSearch);
        } finally {
            this.driver.quit();
        }
    }

    private void test() {

    }

    private void search(ReportKeyword reportKeyword, ReportKeywordSearch reportKeywordSearch) {
        // 抓取新浪新闻
        String link = String.format("https://search.sina.com.cn/?c=news&q=%s&from=home&ie=utf-8", URLEncoder.encode(reportKeyword.getKeyword(), StandardCharsets.UTF_8));
        // News runs before video; an exception in either pass skips the Done status below, leaving
        // the tracking row without it.
        searchList(reportKeyword, link, false);

        // 抓取新浪视频
        link = String.format("https://search.sina.com.cn/?c=video&q=%s&from=home&ie=utf-8", URLEncoder.encode(reportKeyword.getKeyword(), StandardCharsets.UTF_8));
        searchList(reportKeyword, link, true);

        // 结束搜索任务
        reportKeywordSearch.setStatus(Enums.JobStatus.Done);
        reportKeywordSearch.setCrawlDate(DateHelper.nowDate());
        // Persists the Done status and crawl date on the row that getReportKeywordSearch loaded or
        // inserted.
        localDB.update(reportKeywordSearch, this);
    }

    private void searchList(ReportKeyword reportKeyword, String link, boolean video) {
        String type = video ? "video" : "news";

        // Open the first result page, then go through the pages one by one
        driver.get(link);
        PageUtils.WaitTime.Normal.execute();
        // Feed serial number
        AtomicInteger sn = new AtomicInteger(0);
        List<ReportFeed> feeds;
        int page = 0;
        // The loop ends only by return or break: an empty page, a dropped old or undated feed, no
        // next-page link, or the relevance check.
        do {
            listenStatus();

            // Parse page first before going forward
            try {
                // A redirect to the Weibo passport page is handled the same way as a captcha.
                if (StringUtils.containsIgnoreCase(driver.getCurrentUrl(), "passport.weibo.com")) {
                    throw new Exceptions.CaptchaException();
                }
                // Parse feeds from the page
                Document doc = Jsoup.parse(driver.getPageSource());
                // parseFeeds returns null when no result rows match and no verification element is
                // present, so this empty check also covers a page without rows.
                feeds = parseFeeds(doc, reportKeyword, video, sn);
                if (CollectionUtils.isEmpty(feeds)) {
                    warn("Stop crawling due to no feeds found on the page: " + page);
                    return;
                }
            } catch (Exceptions.CaptchaException e) {
                warn("Detected captcha, retry in a while: " + link);
                PageUtils.WaitTime.Long.execute();
                PageUtils.WaitTime.Random.execute();
                driver.get(link);
                continue;
            }

            page++;
            int total = feeds.size();
            // 筛选最近90天的
            CollectionUtils.filter(feeds, feed ->
                    (feed.getPublishDate() != null) && DateHelper.daysBefore(feed.getPublishDate()) < 90);
            int totalAfterFilter = feeds.size();

            if (totalAfterFilter > 0) {
                info("Importing feeds: " + totalAfterFilter);
                localDB.save(feeds, ReportFeed.class, this);
            } else {
                warn("No feeds found on the page: " + page);
            }
            // Check if any feeds have already been over 90 days ago
            if (totalAfterFilter < total) {
                success("Page end due to date over 90 days ago: " + type);
                return;
            }

            // Go to next page
            try {
                goToNextPage(driver);
            } catch (BTExceptions.PageEndException e) {
                success("Page end: " + reportKeyword.desc() + ", " + type);
                break;
            }

            // 检查内容是否还有关联性
            if (page > 10 && !feedsRelevant(feeds, reportKeyword)) {
                success("Page end duet to no longer relevant");
                break;
            }
        } while (true);
    }

    private boolean feedsRelevant(List<ReportFeed> feeds, ReportKeyword reportKeyword) {
        // 读取报告
        ResearchReport report = mysql.readById(reportKeyword.getReportId(), ResearchReport.class, this);
        // 读取需求
        ReportRequirement requirement = mysql.readById(report.getRequirementId(), ReportRequirement.class, this);

        return true;
    }

    private List<ReportFeed> parseFeeds(Document doc, ReportKeyword reportKeyword, boolean video, AtomicInteger sn) {
        // News results are .box-result blocks and video results are .cell blocks. When none match,
        // detectCaptcha throws CaptchaException if the verification element is present; otherwise
        // null signals an empty page.
        String selector = video ? ".cell" : ".box-result";
        Elements rows = doc.select(selector);
        if (rows.isEmpty()) {
            detectCaptcha();
            return null;
        }
        List<ReportFeed> feeds = new ArrayList<>();
        SearchService searchService = searchService();
        for (Element row : rows) {
            ReportFeed feed = new ReportFeed();
            if (video) {
                Element titleElm = row.selectFirst(".title");
                // Rows without a title element are skipped and take no serial number.
                if (titleElm == null) {
                    continue;
                }
                String dateText = row.select(".fgray_time").text();
                // 提取视频信息
                feed.setUrl(row.select("a").attr("href"));
                feed.setTitle(titleElm.text().trim());
                feed.setPublishDate(DateHelper.parseAnyText(dateText));
                feed.setVideo(true);
            } else {
                Element titleElm = row.selectFirst("h2>a");
                if (titleElm == null) {
                    continue;
                }
                String dateText = row.select(".fgray_time").text();
                feed.setUrl(titleElm.attr("href"));
                feed.setTitle(titleElm.text().trim());
                feed.setSummary(row.select(".content").text().trim());
                // Text before the first space becomes the source and text after it is parsed as
                // the date; a line with no space gives the whole text as source and an empty date
                // string.
                feed.setPublishDate(DateHelper.parseAnyText(StringUtils.substringAfter(dateText, " ")));
                feed.setSource(StringUtils.substringBefore(dateText, " "));
            }
            feed.setReportId(reportKeyword.getReportId());
            feed.setKeywordId(reportKeyword.getId());
            // getPK is read at this point, before the video flag, crawl date, service and serial
            // number are set.
            feed.setSlug(feed.getPK());
            feed.setVideo(video);
            feed.setCrawlDate(DateHelper.nowDate());
            feed.setSearchService(searchService);
            feed.setSn(sn.getAndIncrement());
            feeds.add(feed);
        }
        return feeds;
    }

    private void goToNextPage(WebDriver driver) {
        try {
            info("Finding next page button");
            // The next-page link is found by its title attribute; when it is absent,
            // NoSuchElementException becomes PageEndException, which searchList treats as the
            // normal end of a pass.
            WebElement element = driver.findElement(By.cssSelector("a[title=下一页]"));
            PageUtils.click(driver, element);
            info("Go to next page");
            PageUtils.WaitTime.Normal.execute();
        } catch (NoSuchElementException e) {
            throw new BTExceptions.PageEndException("Page end");
        }
    }

    @NotNull
    private ReportKeywordSearch getReportKeywordSearch(int keywordId, SearchService searchService, ReportKeyword reportKeyword) {
        // The tracking row is keyed by keyword id and service, e.g. 42-Sina, so each keyword has
        // one row per service and later runs reuse it instead of inserting another.
        String keywordSearchSlug = keywordId + "-" + searchService;
        ReportKeywordSearch reportKeywordSearch = localDB.readById(keywordSearchSlug, ReportKeywordSearch.class, this);
        if (reportKeywordSearch == null) {
            reportKeywordSearch = new ReportKeywordSearch();
            reportKeywordSearch.setKeywordId(keywordId);
            reportKeywordSearch.setReportId(reportKeyword.getReportId());
            reportKeywordSearch.setSearchService(searchService);
            reportKeywordSearch.setDate(DateHelper.nowDate());
            reportKeywordSearch.setSlug(reportKeywordSearch.getPK());

            // Inserted before any crawling, so the lookup above finds it on the next run of the
            // same message.
            localDB.insert(reportKeywordSearch, this);
        }
        return reportKeywordSearch;
    }

    @Override
    void login(int driverId) {
        String url = "https://www.sina.com.cn/";
        driver.get(url);
        PageUtils.WaitTime.Normal.execute();

        // A visible login link within the short wait means there is no session; its absence is
        // taken as already logged in.
        if (!PageUtils.visible(driver, By.id("SI_Top_Login"), PageUtils.WaitTime.Short)) {
            info("You have already logged in");
            return;
        }

        if (!PageUtils.visible(driver, By.id("SI_Top_Login"), PageUtils.WaitTime.Short)) {
            info("You have already logged in");
            return;
        }

        info("Please logging in to Sina manually: ");

        // Manual login needs a visible window, so the proxied driver is closed and restarted
        // non-headless; the headless flag stays false on option for the rest of this job.
        if (option.isHeadless()) {
            info("Switching to visible driver from headless");
            closeDriver(driverId + "-proxy");
            PageUtils.WaitTime.Short.execute();

            option.setHeadless(false);
            this.driver = startDriver(driverId + "-proxy");
            driver.get(url);
            PageUtils.WaitTime.Normal.execute();
        }

        // Declining the confirmation stops the job with JobStopException.
        boolean confirmed = UITools.confirmed("请登录新浪，然后点击“OK”: driver=" + driverId);
        if (!confirmed) {
            throw new Exceptions.JobStopException("Job stop due to unable to login on Sina");
        }
        info("Sina login successfully manually");
    }

    @Override
    void detectCaptcha() {
        // findElement throws NoSuchElementException when the verification element is absent, so a
        // normal return means no captcha; a found element becomes CaptchaException for searchList
        // to catch.
        try {
            driver.findElement(By.id("sina-verification"));
            throw new Exceptions.CaptchaException();
        } catch (NoSuchElementException e) {
            return;
        }
    }
}
