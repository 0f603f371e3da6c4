/*
 * A Swing panel for driving the shared AmazonCrawler: the user enters ASINs or a search keyword in
 * one text area, picks a marketplace, and clicks start, stop or search. Each button hands its work
 * to a fresh SwingWorker, which runs it on a background thread. Start and search first point the
 * crawler's output at the given content panel. Start and stop toggle each other's buttons so only
 * one of them is enabled at a time. Failures go to the logger, not to the panel.
 */
package org.selvevia.ui.panel.amazon;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

import org.selvevia.model.keepa.KeepaCountry;
import org.selvevia.service.ApplicationContext;
import org.selvevia.service.amazon.AmazonCrawler;
import org.selvevia.ui.panel.BasePanel;
import org.selvevia.ui.panel.ContentPanel;
import org.selvevia.utils.Tools;
import org.selvevia.utils.UITools;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CrawlerControlPanel extends BasePanel {
    private static final Logger logger = LoggerFactory.getLogger(CrawlerControlPanel.class);
    private ContentPanel contentPanel;
    private JButton startBtn;
    private JButton stopBtn;
    private JButton searchBtn;
    private JTextArea asinArea;
    /**
     * Fetched once when the panel is built, so start, stop and search all act on this same crawler
     * instance.
     */
    private AmazonCrawler amazonCrawler = ApplicationContext.getBean(AmazonCrawler.class);
    private JComboBox<Object> countryBox;


    /**
     * The content panel is stored before the components are built; listeners read it later, on
     * each click.
     */
    public CrawlerControlPanel(ContentPanel contentPanel) {
        this.contentPanel = contentPanel;
        initComponents();
    }

    @Override
    protected void initComponents() {
        startBtn = new JButton();
        stopBtn = new JButton();
        searchBtn = new JButton();
        JScrollPane jScrollPane = new JScrollPane();
        asinArea = new JTextArea();

        startBtn.setText("开始");
        startBtn.addActionListener(new StartListener());

        stopBtn.setText("结束");
        // Stop starts disabled and is only enabled once a start run passes its input check.
        stopBtn.setEnabled(false);
        stopBtn.addActionListener(new StopListener());

        searchBtn.setText("搜索");
        searchBtn.addActionListener(new SearchListener());

        asinArea.setColumns(20);
        asinArea.setToolTipText("请输入ASIN列表，每行一个");
        asinArea.setRows(5);
        jScrollPane.setViewportView(asinArea);

        countryBox = UITools.createCountryBox();
        // The listeners cast the selected item to KeepaCountry, so the box must hold KeepaCountry
        // values; any other type would make the cast throw, and the catch would only log it.
        countryBox.setSelectedItem(KeepaCountry.US);
        countryBox.setToolTipText("选择卖场");

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The text area is fixed at 184 px wide. The buttons and country box share one
        // non-resizable column, so they stretch to the same width; the box prefers 106 px.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane, GroupLayout.PREFERRED_SIZE, 184, GroupLayout.PREFERRED_SIZE)
                .addGap(38, 38, 38)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                        .addComponent(stopBtn, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(startBtn, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(searchBtn, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(countryBox, 0, 106, Short.MAX_VALUE))
                .addContainerGap(101, Short.MAX_VALUE))
        );
        // Controls stack under a 58 px top gap with 18 px between them, while the scroll pane
        // fills the full height beside them.
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addGap(58, 58, 58)
                        .addComponent(countryBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(startBtn)
                        .addGap(18, 18, 18)
                        .addComponent(stopBtn)
                        .addGap(18, 18, 18)
                        .addComponent(searchBtn)
                        .addContainerGap(135, Short.MAX_VALUE))
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jScrollPane)
                        .addContainerGap())
        );
    }

    private class StartListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent evt) {
            // SwingWorker runs doInBackground off the event dispatch thread, so a long crawl does
            // not freeze the window.
            new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() {
                    try {
                        // The crawler is a shared bean from ApplicationContext, so its output
                        // panel is set again before every run, and before the input check writes to it.
                        amazonCrawler.setContentPanel(contentPanel);
                        List<String> asins = Tools.readListFromTextArea(asinArea);
                        if (asins.size() == 0) {
                            amazonCrawler.error("请输入ASIN列表");
                            // Returning inside try still runs finally, so the buttons reset to
                            // start-enabled even when nothing was crawled.
                            return null;
                        }
                        startBtn.setEnabled(false);
                        stopBtn.setEnabled(true);
                        KeepaCountry country = (KeepaCountry)countryBox.getSelectedItem();
                        // The buttons stay in the running state until execute returns or throws;
                        // finally then restores them.
                        amazonCrawler.execute(asins, country);
                    } catch (Exception e) {
                        logger.error("Fatal error: ", e);
                    } finally {
                        startBtn.setEnabled(true);
                        stopBtn.setEnabled(false);
                    }
                    return null;
                }
            }.execute();
        }
    }

    private class StopListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent evt) {
            new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() {
                    try {
                        // Disabled at once so a second click cannot launch another stop while this
                        // one runs.
                        stopBtn.setEnabled(false);
                        // This message goes to whatever content panel the last start or search set
                        // on the crawler; stop never sets it itself.
                        amazonCrawler.info("Stopping crawling");
                        amazonCrawler.stop();
                    } catch (Exception e) {
                        logger.error("Fatal error: ", e);
                    } finally {
                        // Runs even if stop throws, so start is usable again. Start's own finally
                        // also re-enables it when its execute call returns.
                        stopBtn.setEnabled(false);
                        startBtn.setEnabled(true);
                    }
                    return null;
                }
            }.execute();
        }
    }

    private class SearchListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent evt) {
            new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() {
                    try {
                        amazonCrawler.setContentPanel(contentPanel);
                        // The whole trimmed text is one keyword, unlike start, which reads a list;
                        // several lines reach search as one string with newlines inside.
                        String keyword = asinArea.getText().trim();
                        if (StringUtils.isBlank(keyword)) {
                            amazonCrawler.error("请输入搜索关键词");
                            return null;
                        }
                        // Only the search button is disabled, so a search can run while a crawl
                        // started on the same crawler is still going.
                        searchBtn.setEnabled(false);
                        KeepaCountry country = (KeepaCountry)countryBox.getSelectedItem();
                        amazonCrawler.search(keyword, country);
                    } catch (Exception e) {
                        logger.error("Fatal error: ", e);
                    } finally {
                        // Re-enabled whether the search returned, threw or stopped at the
                        // blank-input check.
                        searchBtn.setEnabled(true);
                    }
                    return null;
                }
            }.execute();
        }
    }
}
