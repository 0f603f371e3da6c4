/*
 * Builds the left control column for the feed analyzer. It stacks AI-service options, search
 * result count, concurrent job count, a headless toggle, a search engine choice and start/stop
 * buttons in a GroupLayout inside a scroll pane. The constructor loads saved options from the
 * FeedAnalyzer service's profile into one AIWriterComponents instance. The layout and the
 * start/stop listener share that instance, and the listener also gets the service and the shared
 * ContentPanel. Every field is set before initComponents() runs, because the layout and action
 * methods read them.
 */
package org.selvevia.ui.panel.bt;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;

import org.selvevia.action.BaseActionController;
import org.selvevia.model.btimes.AIWriterComponents;
import org.selvevia.model.btimes.AIWriterOption;
import org.selvevia.service.ApplicationContext;
import org.selvevia.service.btimes.pubopinion.FeedAnalyzer;
import org.selvevia.ui.panel.BasePanel;
import org.selvevia.ui.panel.ContentPanel;
import org.selvevia.utils.Tools;
import org.selvevia.utils.UITools;

public class FeedAnalyzerControlPanel extends BasePanel {
    /**
     * Output area owned by the enclosing panel; it is handed to the listener so that runs write
     * their results there.
     */
    ContentPanel contentPanel;

    /**
     * Field initializers run before the constructor body, so the service is already resolved when
     * its profile is read during construction.
     */
    private FeedAnalyzer service = ApplicationContext.getBean(FeedAnalyzer.class);

    /**
     * A single instance holds the option widgets, so the values a user edits are the same objects
     * the listener is given.
     */
    AIWriterComponents optionComponents;

    JButton startBtn;
    JButton stopBtn;

    public FeedAnalyzerControlPanel(ContentPanel contentPanel) {
        this.contentPanel = contentPanel;
        // The buttons are created before initComponents() so that initActionPanel() can wire them
        // to the listener.
        startBtn = UITools.createStartButton("开始");
        stopBtn = UITools.createStopButton("停止");
        // Restores the AIWriterOption values saved under the service's profile, so the widgets
        // start from the last stored settings.
        AIWriterOption options = Tools.loadServiceOption(service.getProfile(), AIWriterOption.class);
        optionComponents = new AIWriterComponents(options);
        // Called last, after the service, buttons and option components exist.
        initComponents();
    }

    /**
     * Puts every row in one left-aligned column between container gaps. The option and action
     * panels are fixed at 410 wide and the engine box at 200. The whole column sits inside a
     * scroll pane's viewport.
     */
    @Override
    protected JScrollPane initLeftPanel() {
        JScrollPane scrollPane = new JScrollPane();
        JPanel panel = new JPanel();
        scrollPane.setViewportView(panel);
        JPanel options = initOptionPanel();

        JPanel actionPanel = initActionPanel();

        JLabel searchResultNumLbl = new JLabel("搜索结果数量");
        // The label and its input widget from optionComponents are combined into a single row
        // panel.
        JPanel searchResultNumPanel = UITools.initRowPair(searchResultNumLbl, optionComponents.getSearchResultNum(), 200, 80);

        JLabel concurrentJobsNumLbl = new JLabel("并发任务数量");
        JPanel concurrentJobsNumPanel = UITools.initRowPair(concurrentJobsNumLbl, optionComponents.getConcurrentJobsNum(), 200, 80);

        // 设置 panel 布局
        GroupLayout layout = new GroupLayout(panel);
        panel.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(layout.createSequentialGroup()
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addComponent(options, GroupLayout.PREFERRED_SIZE, 410, GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(searchResultNumPanel)
                                                        .addComponent(concurrentJobsNumPanel)
                                                        .addComponent(optionComponents.getHeadless())
                                                        .addComponent(optionComponents.getSearchEngineBox(), GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)

                                                        .addComponent(actionPanel, GroupLayout.PREFERRED_SIZE, 410, GroupLayout.PREFERRED_SIZE)
                                                )
                                        )
                                )
                                .addContainerGap()
                        )
        );
        // Rows are stacked top to bottom with unrelated-size gaps and fixed heights of 170, 30, 30
        // and 100. The closing gap starts at 20 and can grow to Short.MAX_VALUE, so extra height
        // collects below the buttons.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(options, GroupLayout.PREFERRED_SIZE, 170, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(searchResultNumPanel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(concurrentJobsNumPanel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(optionComponents.getHeadless(), GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(optionComponents.getSearchEngineBox(), GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(actionPanel, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addContainerGap(20, Short.MAX_VALUE)
                        )
        );
        // The scroll pane is returned rather than the inner panel, so the column scrolls when the
        // window is shorter than the stacked rows.
        return scrollPane;
    }

    /**
     * The listener is given the same service, output panel and option components that the rest of
     * this class uses. It is passed with both buttons to UITools to build the button row.
     */
    JPanel initActionPanel() {
        FeedAnalyzerListener listener = new FeedAnalyzerListener(service, contentPanel, optionComponents);
        return UITools.initStartStopButtonsPanel(listener, startBtn, stopBtn);
    }

    /**
     * The AI-service option block is built by the option components themselves, so its widgets
     * stay tied to the loaded options.
     */
    private JPanel initOptionPanel() {
        return optionComponents.aiServicePanel();
    }

    /**
     * Adds nothing to BaseActionController and only fixes the service type to FeedAnalyzer. Being
     * static, it keeps no reference to the outer panel.
     */
    private static class FeedAnalyzerListener extends BaseActionController {
        FeedAnalyzerListener(FeedAnalyzer service, ContentPanel panel, AIWriterComponents optionComponents) {
            super(service, panel, optionComponents);
        }
    }
}
