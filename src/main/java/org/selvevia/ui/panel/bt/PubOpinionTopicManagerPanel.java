/*
 * Puts the topic manager service from the application context into the generic SimplePanel screen,
 * adding nothing.
 */
package org.selvevia.ui.panel.bt;

import org.selvevia.service.ApplicationContext;
import org.selvevia.service.btimes.pubopinion.TopicManager;
import org.selvevia.ui.panel.SimplePanel;

public class PubOpinionTopicManagerPanel extends SimplePanel {
    public PubOpinionTopicManagerPanel() {
        super(ApplicationContext.getBean(TopicManager.class));
    }
}
