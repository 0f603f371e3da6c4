package org.selvevia.ui.panel;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import lombok.Getter;
import lombok.Setter;

/**
 * Base of the tabs and their control panels. A control panel builds its fields first and then
 * calls initComponents, which lays out what initLeftPanel returns.
 */
public class BasePanel extends JPanel {

    @Getter
    @Setter
    private String appName;

    protected void initComponents() {
        setLayout(new BorderLayout());
        add(initLeftPanel(), BorderLayout.CENTER);
    }

    protected JScrollPane initLeftPanel() {
        return new JScrollPane();
    }
}
