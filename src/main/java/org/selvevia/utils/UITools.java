package org.selvevia.utils;

import java.awt.EventQueue;

import org.selvevia.ui.panel.ContentPanel;

/**
 * Swing helpers shared by the panels.
 */
public class UITools {

    private UITools() {
    }

    /** Empties a content panel; no panel, nothing to do. */
    public static void clearText(ContentPanel contentPanel) {
        if (contentPanel == null) {
            return;
        }
        if (EventQueue.isDispatchThread()) {
            contentPanel.setText("");
        } else {
            EventQueue.invokeLater(() -> contentPanel.setText(""));
        }
    }
}
