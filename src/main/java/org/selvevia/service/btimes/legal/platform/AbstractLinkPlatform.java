/*
 * Fills a Link from one article page, using CSS selectors that each subclass supplies. Title,
 * source and date come from the parsed jsoup Document. Body text comes from the live WebDriver
 * page, after its tables are removed. crawl is the only entry point: it overwrites title, source
 * and content, and sets the publish date only when the date text is not blank and DateHelper
 * returns a date.
 */
package org.selvevia.service.btimes.legal.platform;

import java.util.Arrays;
import java.util.Date;

import org.selvevia.model.btimes.Link;
import org.selvevia.utils.DateHelper;
import org.selvevia.utils.HtmlParser;
import org.selvevia.utils.PageUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

public abstract class AbstractLinkPlatform {

    private final Document doc;
    private final Link link;
    private final WebDriver driver;

    abstract String titleSelector();

    abstract String dateSelector();

    abstract String sourceSelector();

    abstract String contentSelector();

    public AbstractLinkPlatform(Document doc, Link link, WebDriver driver) {
        this.doc = doc;
        this.link = link;
        this.driver = driver;
    }

    public void crawl() {
        String title = HtmlParser.text(doc, titleSelector());
        link.setTitle(title);
        String source = parseSource(doc);
        link.setSource(source);
        String content = parseContent();
        link.setContent(content);
        String dateText = HtmlParser.text(doc, dateSelector());
        if (StringUtils.isNotBlank(dateText)) {
            Date date = DateHelper.parseAnyText(dateText);
            if (date != null) {
                link.setPublishDate(date);
            }
        }
    }

    /**
     * Tables are removed from the driver's page before the element is read, so later reads of that
     * page also see no tables.
     */
    String parseContent() {
        PageUtils.removeTags(driver, "table");
        return parseContent(contentSelector());
    }

    String parseContent(String selector) {
        try {
            WebElement element = driver.findElement(By.cssSelector(selector));
            // The check uses the runtime simple class name, so only the Weixin subclass removes
            // anchors. The removal runs through the driver, not the element.
            String platform = getClass().getSimpleName();
            // Weixin articles: strip links before reading the text
            if (StringUtils.equalsIgnoreCase(platform, "Weixin")) {
                PageUtils.removeTags(driver, "a");
            }
            String content = PageUtils.getText(driver, element);
            // drop blank lines
            String[] parts = StringUtils.split(content, "\n");
            // Split already drops empty tokens, but lines of only whitespace remain. For example,
            // "a\n  \nb" gives a, "  ", b, and this filter leaves "a\nb".
            String[] pArr = Arrays.stream(parts).filter((s) -> s != null && !s.trim().isEmpty()).toArray(String[]::new);
            return StringUtils.join(pArr, "\n");
        } catch (NoSuchElementException ignored) {
        }
        return "";
    }

    /**
     * Subclasses override this to post-process the source text. The base returns the selector's
     * text unchanged.
     */
    String parseSource(Document doc) {
        return HtmlParser.text(doc, sourceSelector());
    }
}
