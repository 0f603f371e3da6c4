/*
 * Reads up to ten pages of a headline list and parses each headline into an InstituteRating using
 * a list of regular expressions. It hands each rating to the inherited saveItem, which uploads it
 * and logs its logId. Like the parent's run, each pass reloads the inherited config field and
 * starts the driver. Two kinds of ActionLog rows sit beside the item logs. One, jrj-page-N, marks
 * a page as read. The other is keyed by a headline's link and marks that headline as handled,
 * whether or not it parsed.
 */
package org.selvevia.service.btimes;

import com.google.inject.Inject;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.selvevia.database.MySQLDBManager;
import org.selvevia.model.ActionLog;
import org.selvevia.model.Config;
import org.selvevia.model.ServiceOption;
import org.selvevia.model.btimes.eastmoney.InstituteRating;
import org.selvevia.model.keepa.Option;
import org.selvevia.service.ApplicationContext;
import org.selvevia.utils.ConfigLoader;
import org.selvevia.utils.PageUtils;
import org.selvevia.utils.RegexUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.openqa.selenium.WebDriverException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JRJCrawler extends EastMoneyCrawler {
    private final static Logger logger = LoggerFactory.getLogger(JRJCrawler.class);
    /**
     * Injected separately because the parent's mysql field is private.
     */
    @Inject
    private MySQLDBManager mysql;

    /**
     * %s takes a page slug: empty for page 1 and -3 for page 3, giving ggfx.shtml and
     * ggfx-3.shtml.
     */
    private static final String URL = "http://hk.jrj.com.cn/list/ggfx%s.shtml";

    @Override
    public <T extends ServiceOption> void run(T option) {
        super.start();
        while (!isStop()) {
            // read config
            config = new ConfigLoader().load("m.btimes", Config.class);
            // initialize driver
            startDriver();
            try {
                crawl();
                warn("Crawling complete, wait for 1 hour");
                waitAndListenStatus(PageUtils.WaitTime.Shorter, 3600);
            } catch (WebDriverException e) {
                error("WebDriver error found, retry by restart driver: " + e.getMessage());
                restartDriver();
            }
        }
    }

    private void crawl() {
        // Pages 1 to 10 are read in ascending order, unlike the parent's descending walk.
        for (int page = 1; page <= 10; page++) {
            String pageLogId = String.format("jrj-page-%d", page);
            ActionLog log = mysql.readById(pageLogId, ActionLog.class);
            // for the first page, always crawl
            if (page == 1 || log == null) {
                crawlByPage(page);
                // The page log is written after crawlByPage returns, whatever happened to its
                // rows. Page 1's log is written but never consulted.
                mysql.save(new ActionLog(pageLogId), ActionLog.class);
            }
        }
    }

    private void crawlByPage(int page) {
        String slug = page == 1 ? "" : ("-" + page);
        String url = String.format(URL, slug);
        driver.get(url);
        PageUtils.WaitTime.Normal.execute();
        Document doc = Jsoup.parse(driver.getPageSource());
        // Each li under .jrj-l1 is one headline. Blank items and items without a link are skipped.
        Elements rows = doc.select(".jrj-l1>li");
        for (Element row : rows) {
            if (StringUtils.isBlank(row.text())) {
                continue;
            }
            // get link
            Element aElm = row.selectFirst("a");
            if (aElm == null) {
                continue;
            }
            String link = aElm.attr("href");
            // The link's href is the dedup key for a headline.
            ActionLog log = mysql.readById(link, ActionLog.class);
            if (log != null) {
                continue;
            }
            String text = row.text().trim();
            InstituteRating rating = parseTitle(text);
            if (rating == null) {
                error("Unable to parse institute rating of: " + text);
                logger.error("Unable to parse institute rating of: {}", text);
                // Unparsable headlines are logged as well, so later passes do not retry them.
                mysql.save(new ActionLog(link), ActionLog.class);
                continue;
            }
            // The success message and the link log follow whatever saveItem returns; saveItem's
            // own logId log decides whether an upload happens.
            saveItem(rating);
            positive("Item imported: " + rating.getLogId());
            mysql.save(new ActionLog(link), ActionLog.class);
        }
    }

    /**
     * Tries the patterns in enum order and uses the first that yields a non-empty match list.
     * Index 1 becomes the institute, 3 the stock name, 4 the digits in parentheses as the stock
     * code and 5 the quoted rating. The last element, the trailing date in every pattern, becomes
     * the publish date. null means that no pattern matched or that the date failed to parse.
     */
    private static InstituteRating parseTitle(String title) {
        List<String> list = null;
        TitleRegex currentTitleRegex = null;
        for (TitleRegex titleRegex : TitleRegex.values()) {
            list = RegexUtils.getFirstMatched(title, titleRegex.regex);
            if (CollectionUtils.isNotEmpty(list)) {
                currentTitleRegex = titleRegex;
                break;
            }
        }

        if (CollectionUtils.isEmpty(list) || currentTitleRegex == null) {
            return null;
        }
        InstituteRating rating = new InstituteRating();
        rating.setInstitute(list.get(1));
        rating.setStockName(list.get(3));
        rating.setStockCode(list.get(4));
        rating.setRating(list.get(5));
        // Each case reads the groups its own pattern has. For Regex1, price groups 10.5 and 12
        // give target price 10.5-12. For Regex2, groups 升, 5 and 15 give change 升5% and target
        // price 15. RegexNoData has no case, so it keeps only the fields set above.
        switch (currentTitleRegex) {
            case Regex1: {
                rating.setTargetPrice(list.get(7) + "-" + list.get(8));
                rating.setTargetPriceChange(parseTargetPriceChange(list.get(6)));
                break;
            }
            case Regex2: {
                rating.setTargetPriceChange(list.get(7) + list.get(8) + "%");
                rating.setTargetPrice(list.get(9));
                break;
            }
            case Regex3: {
                rating.setTargetPriceChange(parseTargetPriceChange(list.get(6)));
                rating.setTargetPrice(list.get(7));
                break;
            }
            case Regex4: {
                rating.setRating(list.get(6));
                rating.setTargetPriceChange(parseTargetPriceChange(list.get(7)));
                rating.setTargetPrice(list.get(8));
                break;
            }
            case Other2:
            case Other1:
            case RegexNoData1:
            case RegexNoData2: {
                rating.setRating(list.get(6));
                // Joins groups 5 and 7 into one text, which is searched for a price and a
                // percentage.
                parsePriceInfo(rating, list.get(5) + " " + list.get(7));
                break;
            }
            case Other: {
                rating.setRating(list.get(6));
                parsePriceInfo(rating, list.get(7));
                break;
            }
        }
        try {
            // The last list element is the date group.
            Date publishDate = DateUtils.parseDate(list.get(list.size() - 1), Locale.PRC,
                    "yyyy-MM-dd");
            rating.setPublishDate(publishDate);
            return rating;
        } catch (ParseException e) {
            logger.error("Unable to parse date: " + title);
        }
        return null;
    }

    /**
     * Takes the target price from the first number followed by 港元. The change is the direction
     * word plus the first percentage. For 目标价上调12%至15.2港元 this gives price 15.2 and change 上调12%.
     * With no percentage, the change is the direction word alone, which may be empty.
     */
    private static void parsePriceInfo(InstituteRating rating, String str) {
        String price = RegexUtils.getMatched(str, "[0-9.]+港元");
        if (StringUtils.isNotBlank(price)) {
            rating.setTargetPrice(price.replace("港元", ""));
        }
        String change = parseTargetPriceChange(str);
        String percent = RegexUtils.getMatched(str, "[0-9.]+%");
        if (StringUtils.isNotBlank(percent)) {
            rating.setTargetPriceChange(change + percent);
        } else {
            rating.setTargetPriceChange(change);
        }
    }

    /**
     * Checks 升, 降, 上调 and 下调 in that order and returns the first one found, so text holding both 升
     * and 上调 yields 升. Returns an empty string when none appears.
     */
    private static String parseTargetPriceChange(String text) {
        if (StringUtils.containsIgnoreCase(text, "升")) {
            return "升";
        }
        if (StringUtils.containsIgnoreCase(text, "降")) {
            return "降";
        }
        if (StringUtils.containsIgnoreCase(text, "上调")) {
            return "上调";
        }
        if (StringUtils.containsIgnoreCase(text, "下调")) {
            return "下调";
        }
        return "";
    }

    /**
     * Order matters because parseTitle stops at the first pattern that matches. Groups are
     * numbered from 1, and the final group is always the date.
     */
    private enum TitleRegex {
        Regex1("(.+)：(维持|予|重申|上调|下调|首予|预计|看好)(.+)\\((\\d+)\\)“(.+)”评级(\\D+)([0-9.]+)-([0-9.]+)港元(\\d{4}-\\d{2}-\\d{2})"),
        Regex2("(.+)：(维持|予|重申|上调|下调|首予|预计|看好)(.+)\\((\\d+)\\)“(.+)”评级(\\D+)(升|降|削|上调)([0-9.]+)%至([0-9.]+)港元(\\d{4}-\\d{2}-\\d{2})"),
        Regex3("(.+)：(维持|予|重申|上调|下调|首予|预计|看好)(.+)\\((\\d+)\\)“(.+)”评级(\\D+)([0-9.\\-]+)港元(\\d{4}-\\d{2}-\\d{2})"),
        Regex4("(.+)：(维持|予|重申|上调|下调|首予|预计|看好)(.+)\\((\\d+)\\)(\\D+)“(.+)”(\\D+)([0-9.\\-]+)港元(\\d{4}-\\d{2}-\\d{2})"),
        RegexNoData("(.+)：(维持|予|重申|上调|下调|首予|预计|看好)(.+)\\((\\d+)\\)“(.+)”评级(.+)(\\d{4}-\\d{2}-\\d{2})"),
        RegexNoData1("(.+)：(维持|予|重申|上调|下调|首予|预计|看好)(.+)\\((\\d+)\\)评级(\\D*)“(.+)”(.+)(\\d{4}-\\d{2}-\\d{2})"),
        RegexNoData2("(.+)：(维持|予|重申|上调|下调|首予|预计|看好)(.+)\\((\\d+)\\)(.*)“(.+)”(.+)(\\d{4}-\\d{2}-\\d{2})"),
        Other("(.+)：(维持|予|重申|上调|下调|首予|预计|看好)(.+)\\((\\d+)\\)(维持|予|重申|上调|下调|首予|预计|看好)(.+)评级(.*)(\\d{4}-\\d{2}-\\d{2})"),
        Other1("(.+)：([^维持]|[^予]|[^重申]|[^上调]|[^下调]|[^首予]|[^预计]|[^看好])(.+)\\((\\d+)\\)(.*)“(.+)”(.*)(\\d{4}-\\d{2}-\\d{2})"),
        Other2("(.+)：(维持|予|重申|上调|下调|首予|预计|看好)(.+)\\((\\d+)\\)(.*)“(.+)”(.+)(\\d{4}-\\d{2}-\\d{2})");
        private final String regex;

        TitleRegex(String regex) {
            this.regex = regex;
        }
    }

    /**
     * Same start-then-execute sequence as the parent's main.
     */
    public static void main(String[] args) {
        JRJCrawler crawler = ApplicationContext.getBean(JRJCrawler.class);
        crawler.start();
        crawler.execute(new Option());
        System.exit(0);
    }
}
