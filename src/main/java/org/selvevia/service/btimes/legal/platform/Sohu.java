/*
 * Selectors for Sohu pages. The body text also appends the hidden-content block.
 */
package org.selvevia.service.btimes.legal.platform;

import org.selvevia.model.btimes.Link;
import org.jsoup.nodes.Document;
import org.openqa.selenium.WebDriver;

public class Sohu extends AbstractLinkPlatform {

    public Sohu(Document doc, Link link, WebDriver driver) {
        super(doc, link, driver);
    }

    @Override
    String titleSelector() {
        return "h1";
    }

    @Override
    String dateSelector() {
        return "#news-time, .info-footer>.time";
    }

    @Override
    String sourceSelector() {
        return "#user-info>h4, .infos-wrapper .name";
    }

    @Override
    String contentSelector() {
        return "article, .display-content";
    }

    /**
     * The second read does not remove tables again. If there is no hidden block, it adds an empty
     * string, so the result ends in a trailing newline.
     */
    @Override
    String parseContent() {
        String text = super.parseContent();
        String textHidden = super.parseContent(".hidden-content");
        return text + "\n" + textHidden;
    }
}
