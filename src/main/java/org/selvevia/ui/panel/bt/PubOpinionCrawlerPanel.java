/*
 * Wraps the feed crawler service from the application context in the generic SimplePanel screen,
 * unchanged.
 */
package org.selvevia.ui.panel.bt;

import org.selvevia.service.ApplicationContext;
import org.selvevia.service.btimes.pubopinion.FeedCrawler;
import org.selvevia.ui.panel.SimplePanel;

public class PubOpinionCrawlerPanel extends SimplePanel {
    public PubOpinionCrawlerPanel() {
        super(ApplicationContext.getBean(FeedCrawler.class));
    }
}
