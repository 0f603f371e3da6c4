package org.selvevia.service;

import org.selvevia.ui.panel.ContentPanel;

/**
 * What every service offers the panels: the content panel its messages are written to.
 */
public interface ServiceInterface {

    ContentPanel getContentPanel();

    void setContentPanel(ContentPanel contentPanel);
}
