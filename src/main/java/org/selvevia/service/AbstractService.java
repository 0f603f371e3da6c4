/*
 * Holds an optional content panel and routes status text to it, wrapping each string as an info,
 * error, warning or positive message before writing it. Subclasses also get a profile label taken
 * from their runtime class name.
 */
package org.selvevia.service;

import org.selvevia.model.Message;
import org.selvevia.ui.panel.ContentPanel;

class AbstractService implements ServiceInterface {

    /**
     * Stays null until setContentPanel is called, which is why each message method checks it
     * first.
     */
    private ContentPanel contentPanel;

    @Override
    public ContentPanel getContentPanel() {
        return contentPanel;
    }

    @Override
    public void setContentPanel(final ContentPanel contentPanel) {
        this.contentPanel = contentPanel;
    }

    /**
     * Uses the runtime class, so a subclass named Foo returns "Foo", not "AbstractService".
     */
    protected String getProfile() {
        return this.getClass().getSimpleName();
    }

    public void info(final String message) {
        ContentPanel panel = this.getContentPanel();
        // With no panel set, the message is dropped silently instead of failing.
        if (panel == null) {
            return;
        }
        panel.writeMessage(Message.info(message));
    }

    public void error(final String message) {
        ContentPanel panel = this.getContentPanel();
        if (panel == null) {
            return;
        }
        panel.writeMessage(Message.error(message));
    }

    public void warn(final String message) {
        ContentPanel panel = this.getContentPanel();
        if (panel == null) {
            return;
        }
        panel.writeMessage(Message.warn(message));
    }

    public void positive(final String message) {
        ContentPanel panel = this.getContentPanel();
        if (panel == null) {
            return;
        }
        panel.writeMessage(Message.positive(message));
    }
}
