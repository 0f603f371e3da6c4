/*
 * Gives the batch feed-content crawler service, taken from the application context, the generic
 * SimplePanel screen and adds no behaviour of its own.
 */
package org.selvevia.ui.panel.bt;

import org.selvevia.service.ApplicationContext;
import org.selvevia.service.btimes.pubopinion.BatchFeedContentCrawler;
import org.selvevia.ui.panel.SimplePanel;

public class BatchPubOpinionContentCrawlerPanel extends SimplePanel {
    public BatchPubOpinionContentCrawlerPanel() {
        super(ApplicationContext.getBean(BatchFeedContentCrawler.class));
    }
}
