/*
 * Builds the feed-analysis screen: a ContentPanel inside a scroll pane fills the center, and a
 * FeedAnalyzerControlPanel on the west gets that same ContentPanel, so output from its actions
 * shows up in the center. The control panel also receives this panel's app name once it is built.
 */
package org.selvevia.ui.panel;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import org.selvevia.ui.panel.bt.FeedAnalyzerControlPanel;

public class FeedAnalyzerPanel extends BasePanel {
    public FeedAnalyzerPanel() {
        this.setLayout(new BorderLayout(5, 5));
        // 输出
        ContentPanel contentPanel = new ContentPanel();
        contentPanel.setSize(800, 600);

        JScrollPane scrollPane = new JScrollPane(contentPanel);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);


        // 控制面板
        FeedAnalyzerControlPanel controlPanel = new FeedAnalyzerControlPanel(contentPanel);
        controlPanel.setAppName(this.getAppName());

        this.add(controlPanel, BorderLayout.WEST);
        this.add(scrollPane, BorderLayout.CENTER);

        this.setVisible(true);
    }
}
