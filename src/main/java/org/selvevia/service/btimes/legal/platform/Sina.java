/*
 * Selectors for Sina pages. Each one groups comma-separated alternatives, so elements from either
 * page layout match.
 */
package org.selvevia.service.btimes.legal.platform;

import org.selvevia.model.btimes.Link;
import org.jsoup.nodes.Document;
import org.openqa.selenium.WebDriver;

public class Sina extends AbstractLinkPlatform {
    public Sina(Document doc, Link link, WebDriver driver) {
        super(doc, link, driver);
    }

    @Override
    String titleSelector() {
        return "h1.main-title, h1.art_tit_h1";
    }

    @Override
    String dateSelector() {
        return ".date-source>.date, .weibo_time";
    }

    @Override
    String sourceSelector() {
        return ".date-source>.source, h2.weibo_user";
    }

    @Override
    String contentSelector() {
        // findElement returns the first element in document order that matches any of the three
        // alternatives.
        return "#article, .art_content, #artibody";
    }
}
