/*
 * Polls one RSS feed, turns each item into an Article and saves it with BTPageUtils.saveArticle,
 * using the config and adminCookies fields from BTService. Before parsing, the feed text is
 * rewritten so that Jsoup's HTML parser keeps each item's fields intact. Each article URL gets an
 * ActionLog after saving, so later passes skip it. Every pass ends with a wait, whether or not the
 * fetch failed.
 */
package org.selvevia.service.btimes;

import com.google.inject.Inject;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

import org.selvevia.database.MySQLDBManager;
import org.selvevia.model.ActionLog;
import org.selvevia.model.ServiceOption;
import org.selvevia.model.btimes.Article;
import org.selvevia.model.btimes.Category;
import org.selvevia.service.ApplicationContext;
import org.selvevia.utils.BTPageUtils;
import org.selvevia.utils.PageUtils;
import org.selvevia.utils.RegexUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PRNAsiaCrawler extends BTService {
    private final static Logger logger = LoggerFactory.getLogger(PRNAsiaCrawler.class);

    @Inject
    private MySQLDBManager mysql;

    @Override
    public <T extends ServiceOption> void run(T option) {
        while (!isStop()) {
            init("btimes");
            // get list
            String url = "http://www.prnasia.com/m/mediafeed/rss?id=3326";
            try {
                // The timeout is in milliseconds (ten minutes). maxBodySize(0) removes the size
                // limit, and ignoreContentType accepts the feed's non-HTML content type.
                String body = Jsoup.connect(url).ignoreContentType(true)
                        .timeout(600000).maxBodySize(0)
                        .execute()
                        .body();
                // handle xml special source tag
                body = StringUtils.remove(body, "<![CDATA[");
                // Removing both CDATA markers lets the description content parse as real elements.
                body = StringUtils.remove(body, "]]>");
                // HTML parsing treats link and source as empty elements, which would lose their
                // text, so they are renamed to url and reference first.
                body = BTPageUtils.replaceTagName(body, "source", "reference");
                body = BTPageUtils.replaceTagName(body, "link", "url");
                Document doc = Jsoup.parse(body);
                Elements items = doc.select("rss>channel>item");
                for (Element item : items) {
                    Article article = parseArticleFromItem(item);
                    // The article URL is the dedup key.
                    ActionLog log = mysql.readById(article.getUrl(), ActionLog.class);
                    if (log != null) {
                        warn("Skip article due to uploaded already: " + article.getUrl());
                        continue;
                    }
                    BTPageUtils.saveArticle(article, config, adminCookies, this);
                    // The log is written only after saveArticle returns, so an exception before
                    // this line leaves the article to be retried.
                    mysql.save(new ActionLog(article.getUrl()), ActionLog.class);
                    info("Saving article to Admin: " + article.getTitle());
                    listenStatus();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            warn("Crawling complete, wait for 1 hour");
            waitAndListenStatus(PageUtils.WaitTime.Shorter, 3600);
        }
    }

    private Article parseArticleFromItem(Element item) {
        // Every article gets status 3 and the CHINESE_CONCEPT_STOCK category. The url and
        // reference selectors depend on the tag renaming done in run.
        Article article = new Article();
        // status
        article.setStatus("3");
        // category
        article.setCategory(Category.CHINESE_CONCEPT_STOCK);
        // source url
        article.setUrl(item.selectFirst("url").text().trim());
        article.setSource(item.selectFirst("reference").text().trim());
        article.setTitle(item.selectFirst("title").text().trim());
        Element contentElm = item.selectFirst("description");
        // The content is the description's inner HTML, and the element itself is kept for
        // fetchContentImages.
        article.setContent(contentElm.html().trim());
        article.setContentElm(contentElm);
        String dateStr = item.selectFirst("pubDate").text().trim();
        try {
            // Keeps only the day, month name, year and time, dropping any text around them. Month
            // names are parsed with the US locale.
            dateStr = RegexUtils.getMatched(dateStr,
                    "\\d{1,2} (Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec) \\d{4} \\d{2}:\\d{2}:\\d{2}");
            Date date = DateUtils.parseDate(dateStr, Locale.US, "dd MMM yyyy HH:mm:ss");
            article.setDate(date);
        } catch (ParseException e) {
            // If parsing fails, the article has no date but is still returned.
            logger.error("Unable to parse date of: {}", dateStr);
        }
        BTPageUtils.fetchContentImages(article);
        return article;
    }

    public static void main(String[] args) {
        PRNAsiaCrawler app = ApplicationContext.getBean(PRNAsiaCrawler.class);
        app.start();
        // run is called directly with a null option, which it does not read.
        app.run(null);
    }
}
