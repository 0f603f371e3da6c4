package org.selvevia.utils;

import java.awt.EventQueue;

import javax.swing.JOptionPane;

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

    /** Asks the operator in a modal dialog; true when they click OK. */
    public static boolean confirmed(String message) {
        return JOptionPane.showConfirmDialog(null, message, "确认", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
    }
}
