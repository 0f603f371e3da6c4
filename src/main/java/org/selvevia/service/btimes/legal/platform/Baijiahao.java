/*
 * Selectors for Baijiahao pages: title, date and source all lie under the header element.
 */
package org.selvevia.service.btimes.legal.platform;

import org.selvevia.model.btimes.Link;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;
import org.openqa.selenium.WebDriver;

public class Baijiahao extends AbstractLinkPlatform {

    @Override
    String titleSelector() {
        return "#header>div:first-child";
    }

    @Override
    String dateSelector() {
        return "#header [data-testid=updatetime]";
    }

    @Override
    String sourceSelector() {
        return "#header a";
    }

    @Override
    String contentSelector() {
        return "[data-testid=article]";
    }

    public Baijiahao(Document doc, Link link, WebDriver driver) {
        super(doc, link, driver);
    }

    /**
     * Removes every occurrence of the report/feedback label from the body. Trim then clears any
     * whitespace left at either end.
     */
    @Override
    String parseContent() {
        String content = super.parseContent();
        return StringUtils.replace(content, "举报/反馈", "").trim();
    }
}
