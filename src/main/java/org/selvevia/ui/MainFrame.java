/*
 * Builds the main window: a menu whose Settings item is handled by ConfigAction, and a tabbed pane
 * with one new instance of each tool panel. main shows the window on the Swing event thread.
 */
package org.selvevia.ui;

import java.awt.BorderLayout;
import java.awt.EventQueue;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;

import org.selvevia.action.ConfigAction;
import org.selvevia.ui.panel.FeedAnalyzerPanel;
import org.selvevia.ui.panel.AmazonPanel;
import org.selvevia.ui.panel.LegalSearchPanel;
import org.selvevia.ui.panel.bt.BatchPubOpinionContentCrawlerPanel;
import org.selvevia.ui.panel.bt.PubOpinionContentCrawlerPanel;
import org.selvevia.ui.panel.bt.PubOpinionCrawlerPanel;
import org.selvevia.ui.panel.bt.PubOpinionTopicManagerPanel;

/**
 * The main window: a tab for each panel and the settings menu.
 */
public class MainFrame extends JFrame {

    public MainFrame() {
        super("Selvevia");
        JMenuBar menuBar = new JMenuBar();
        JMenu menu = new JMenu("设置");
        JMenuItem settingsItem = new JMenuItem("Settings");
        settingsItem.setActionCommand("Settings");
        settingsItem.addActionListener(new ConfigAction());
        menu.add(settingsItem);
        menuBar.add(menu);
        setJMenuBar(menuBar);

        JTabbedPane tabs = new JTabbedPane();
        // Every panel is built here, while the window is constructed, so each panel's constructor
        // runs before the window appears. The tab order follows the order of these calls.
        tabs.addTab("舆情分析", new FeedAnalyzerPanel());
        tabs.addTab("Amazon", new AmazonPanel());
        tabs.addTab("舆情话题管理", new PubOpinionTopicManagerPanel());
        tabs.addTab("舆情采集", new PubOpinionCrawlerPanel());
        tabs.addTab("舆情内容采集", new PubOpinionContentCrawlerPanel());
        tabs.addTab("批量舆情内容采集", new BatchPubOpinionContentCrawlerPanel());
        tabs.addTab("法务检索", new LegalSearchPanel());
        add(tabs, BorderLayout.CENTER);

        // Closing the window exits the whole JVM, which runs any registered shutdown hooks, such
        // as the one that quits open browsers.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setSize(1280, 800);
        setLocationRelativeTo(null);
    }

    public static void main(String[] args) {
        // The frame is built and shown on the event dispatch thread, as Swing requires for
        // creating components.
        EventQueue.invokeLater(() -> new MainFrame().setVisible(true));
    }
}
