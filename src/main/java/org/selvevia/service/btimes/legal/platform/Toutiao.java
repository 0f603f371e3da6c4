/*
 * Selectors for Toutiao pages: the h1 title, spans in the article meta line, and the article
 * element.
 */
package org.selvevia.service.btimes.legal.platform;

import org.selvevia.model.btimes.Link;
import org.jsoup.nodes.Document;
import org.openqa.selenium.WebDriver;

public class Toutiao extends AbstractLinkPlatform {

    @Override
    String titleSelector() {
        return "h1";
    }

    @Override
    String dateSelector() {
        // This is the first meta span. If its text cannot be parsed, crawl leaves the publish date
        // unset.
        return ".article-meta>span:first-child";
    }

    @Override
    String sourceSelector() {
        return ".article-meta>span.name";
    }

    @Override
    String contentSelector() {
        return "article";
    }

    public Toutiao(Document doc, Link link, WebDriver driver) {
        super(doc, link, driver);
    }
}
