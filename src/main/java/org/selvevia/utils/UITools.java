package org.selvevia.utils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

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
        if (contentPanel != null) {
            contentPanel.setText("");
        }
    }

    /** The start button; its action command is "start". */
    public static JButton createStartButton(String text) {
        JButton button = new JButton(text);
        button.setActionCommand("start");
        return button;
    }

    /** The stop button; its action command is "stop". */
    public static JButton createStopButton(String text) {
        JButton button = new JButton(text);
        button.setActionCommand("stop");
        return button;
    }

    /** A row of a label and its field, at the given widths. */
    public static JPanel initRowPair(JComponent label, Component field, int labelWidth, int fieldWidth) {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        label.setPreferredSize(new Dimension(labelWidth, label.getPreferredSize().height));
        field.setPreferredSize(new Dimension(fieldWidth, field.getPreferredSize().height));
        panel.add(label);
        panel.add(field);
        panel.setMaximumSize(panel.getPreferredSize());
        return panel;
    }

    /** The start and stop buttons side by side, both sent to the listener. */
    public static JPanel initStartStopButtonsPanel(ActionListener listener, JButton startBtn, JButton stopBtn) {
        startBtn.addActionListener(listener);
        stopBtn.addActionListener(listener);
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel.add(startBtn);
        panel.add(stopBtn);
        return panel;
    }

    /** A box of the Amazon markets. */
    public static JComboBox<Object> createCountryBox() {
        return new JComboBox<>(KeepaCountry.values());
    }

    /** Asks the operator in a modal dialog; true when they click OK. */
    public static boolean confirmed(String message) {
        return JOptionPane.showConfirmDialog(null, message, "确认", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
    }
}
