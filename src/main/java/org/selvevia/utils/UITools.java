package org.selvevia.utils;

import java.awt.EventQueue;

import javax.swing.JComboBox;

import org.selvevia.model.keepa.KeepaCountry;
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

    /** A box of the Amazon markets. */
    public static JComboBox<Object> createCountryBox() {
        return new JComboBox<>(KeepaCountry.values());
    }
}
