/*
 * Shows the single feed-content crawler service, taken from the application context, in the
 * generic SimplePanel screen.
 */
package org.selvevia.ui.panel.bt;

import org.selvevia.service.ApplicationContext;
import org.selvevia.service.btimes.pubopinion.FeedContentCrawler;
import org.selvevia.ui.panel.SimplePanel;

public class PubOpinionContentCrawlerPanel extends SimplePanel {
    public PubOpinionContentCrawlerPanel() {
        super(ApplicationContext.getBean(FeedContentCrawler.class));
    }
}
