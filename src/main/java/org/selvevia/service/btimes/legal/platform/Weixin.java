/*
 * Selectors for Weixin pages, found by element ids. Because the base class checks this class's
 * simple name and strips anchors from the body, renaming the class changes that behavior.
 */
package org.selvevia.service.btimes.legal.platform;

import org.selvevia.model.btimes.Link;
import org.jsoup.nodes.Document;
import org.openqa.selenium.WebDriver;

public class Weixin extends AbstractLinkPlatform {

    @Override
    String titleSelector() {
        return "h1";
    }

    @Override
    String dateSelector() {
        return "#publish_time";
    }

    @Override
    String sourceSelector() {
        return "#js_name";
    }

    @Override
    String contentSelector() {
        return "#js_content";
    }

    public Weixin(Document doc, Link link, WebDriver driver) {
        super(doc, link, driver);
    }
}
