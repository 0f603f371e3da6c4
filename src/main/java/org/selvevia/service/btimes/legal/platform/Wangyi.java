package org.selvevia.service.btimes.legal.platform;

import org.selvevia.model.btimes.Link;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;
import org.openqa.selenium.WebDriver;

public class Wangyi extends AbstractLinkPlatform {
    public Wangyi(Document doc, Link link, WebDriver driver) {
        super(doc, link, driver);
    }

    @Override
    String titleSelector() {
        return "h1";
    }

    @Override
    String dateSelector() {
        return ".post_info, .s-time>time";
    }

    @Override
    String sourceSelector() {
        // This shares .post_info with the date selector. The source is cut out of that combined
        // text in parseSource.
        return ".post_info, address>.author-homePage";
    }

    @Override
    String contentSelector() {
        return ".post_body, .article-body";
    }

    @Override
    String parseSource(Document doc) {
        String source = super.parseSource(doc);
        // Text like "x 来源: ABC more" yields "ABC". Without the marker (the newer layout's author
        // home-page element) the text is already the source.
        if (!StringUtils.contains(source, "来源: ")) {
            return source;
        }
        source = StringUtils.substringAfter(source, "来源: ");
        return StringUtils.substringBefore(source, " ");
    }
}
