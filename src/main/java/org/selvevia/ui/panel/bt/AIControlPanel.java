/*
 * Builds a Swing panel where the user sets options for an AI writer service and then starts or
 * stops it. The constructor loads saved options from the service's profile into an
 * AIWriterComponents holder that owns every input widget. initLeftPanel stacks an option form
 * above a start/stop action panel inside a scroll pane. The same holder is passed to the action
 * listener, so the listener works on the very widgets the user edits. The field initializers,
 * including the buttons declared at the bottom, all run before the constructor body, so everything
 * is ready when initComponents builds the view.
 */
package org.selvevia.ui.panel.bt;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;

import org.selvevia.action.BaseActionController;
import org.selvevia.model.Constant;
import org.selvevia.model.btimes.AIWriterComponents;
import org.selvevia.model.btimes.AIWriterOption;
import org.selvevia.service.ApplicationContext;
import org.selvevia.service.btimes.AIWriter;
import org.selvevia.service.btimes.BTService;
import org.selvevia.ui.panel.BasePanel;
import org.selvevia.ui.panel.ContentPanel;
import org.selvevia.utils.Tools;
import org.selvevia.utils.UITools;

public class AIControlPanel extends BasePanel {

    /**
     * Kept so initActionPanel can pass it to the listener; the listener gets it through the
     * BaseActionController constructor.
     */
    ContentPanel contentPanel;
    /**
     * Fetched from the application context during field initialization, which runs before the
     * constructor body, so the profile lookup in the constructor can already use it.
     */
    private AIWriter aiWriter = ApplicationContext.getBean(AIWriter.class);
    /**
     * Shared by the option form and the listener, so both see the same widget state.
     */
    AIWriterComponents optionComponents;

    /**
     * Order matters here: optionComponents must exist before initComponents, because
     * initOptionPanel and initActionPanel both read it and would get null if the two lines were
     * swapped.
     */
    public AIControlPanel(ContentPanel contentPanel) {
        this.contentPanel = contentPanel;
        // Restores the last saved settings for the writer's profile as an AIWriterOption, and the
        // new widgets start from these values.
        AIWriterOption options = Tools.loadServiceOption(aiWriter.getProfile(), AIWriterOption.class);
        optionComponents = new AIWriterComponents(options);
        initComponents();
    }

    /**
     * Sets the preferred size of the scroll pane to 500x700 and shows the option form and the
     * action panel as one stacked column inside it.
     */
    @Override
    protected JScrollPane initLeftPanel() {
        JScrollPane jScrollPane1 = new JScrollPane();
        jScrollPane1.setPreferredSize(new Dimension(500, 700));

        JPanel panel = new JPanel();
        jScrollPane1.setViewportView(panel);

        JPanel optionPanel = initOptionPanel();
        JPanel actionPanel = initActionPanel();

        GroupLayout layout = new GroupLayout(panel);
        panel.setLayout(layout);
        // Both child panels are fixed at 450 wide in one left-aligned column, with default
        // container gaps on each side, so they stay the same width whatever the scroll pane width
        // is.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(layout.createSequentialGroup()
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addComponent(optionPanel, GroupLayout.PREFERRED_SIZE, 450, GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(actionPanel, GroupLayout.PREFERRED_SIZE, 450, GroupLayout.PREFERRED_SIZE)
                                                )
                                        )
                                )
                                .addContainerGap()
                        )
        );
        // The option panel is fixed at 600 high and the action panel at 80, with unrelated gaps
        // between them. The last gap is at least 20 and can grow up to Short.MAX_VALUE, so it
        // takes up any extra height.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(optionPanel, GroupLayout.PREFERRED_SIZE, 600, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(actionPanel, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addContainerGap(20, Short.MAX_VALUE)
                        )
        );
        return jScrollPane1;
    }

    /**
     * Each labelled setting becomes one row pair with a 70-wide label slot, which keeps all labels
     * lined up. The checkbox-style options from optionComponents are added directly, without
     * labels.
     */
    private JPanel initOptionPanel() {
        JPanel aiServicePanel = optionComponents.aiServicePanel();

        JLabel stockTypeLbl = new JLabel("股票类型");
        JPanel stockTypePanel = UITools.initRowPair(stockTypeLbl, optionComponents.getStockTypeBox(), 70, 100);

        JLabel stockCodeLbl = new JLabel("股票代码");
        JPanel stockCodePanel = UITools.initRowPair(stockCodeLbl, optionComponents.getStockCode(), 70, 100);

        JLabel yearLbl = new JLabel("财报年份");
        JPanel yearPanel = UITools.initRowPair(yearLbl, optionComponents.getYear(), 70, 100);

        JLabel unitLbl = new JLabel("财报类型");
        // Groups the four report-period radios so only one of Q1, H1, Q3 or full year can be
        // selected at a time.
        ButtonGroup unitGroup = new ButtonGroup();
        JRadioButton q1Unit = optionComponents.getQ1Unit();
        JRadioButton h1Unit = optionComponents.getH1Unit();
        JRadioButton q3Unit = optionComponents.getQ3Unit();
        JRadioButton fyUnit = optionComponents.getFyUnit();
        unitGroup.add(q1Unit);
        unitGroup.add(h1Unit);
        unitGroup.add(q3Unit);
        unitGroup.add(fyUnit);

        // The four radios are first laid out as a row of their own and then paired with the label.
        // The second size here is 330 instead of 100, so there is room for four buttons.
        JPanel unitPanel = UITools.initRowPair(unitLbl,
                UITools.initRowPair(70, new JRadioButton[]{q1Unit, h1Unit, q3Unit, fyUnit}), 70, 330);

        JLabel emotionLabel = new JLabel("文章风格");
        // Makes the neutral and negative style choices mutually exclusive.
        ButtonGroup emotionGroup = new ButtonGroup();
        JRadioButton neutralRadio = optionComponents.getEmotionNeutralRadio();
        JRadioButton negativeRadio = optionComponents.getEmotionNegativeRadio();
        emotionGroup.add(neutralRadio);
        emotionGroup.add(negativeRadio);
        // Same nesting as the period row: the two radios form an inner row, and that row is paired
        // with the label at a second size of 200.
        JPanel emotionPanel = UITools.initRowPair(emotionLabel,
                UITools.initRowPair(neutralRadio, negativeRadio, 130, 100), 70, 200);

        JPanel panel = new JPanel();
        // A 1-pixel line border in Constant.BLUE with rounded corners (the true argument) sets the
        // form apart from the action panel.
        panel.setBorder(BorderFactory.createLineBorder(Constant.BLUE, 1, true));
        GroupLayout layout = new GroupLayout(panel);
        panel.setLayout(layout);
        // All rows share one left-aligned column with a 24-pixel left inset. The trailing gap is
        // at least 24 and stretches, so rows keep their preferred widths.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addGap(24, 24, 24)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(aiServicePanel)
                                        .addComponent(stockTypePanel)
                                        .addComponent(stockCodePanel)
                                        .addComponent(yearPanel)
                                        .addComponent(unitPanel)
                                        .addComponent(emotionPanel)
                                        .addComponent(optionComponents.getGenerateImage())
                                        .addComponent(optionComponents.getRegenerateReturnedArticlesBox())
                                        .addComponent(optionComponents.getTranslate())
                                        .addComponent(optionComponents.getChartOnly())
                                        .addComponent(optionComponents.getChartWithPastData())
                                        .addComponent(optionComponents.getResolverMode())
                                )
                                .addContainerGap(24, Short.MAX_VALUE)
                        )
        );
        // GroupLayout needs every component in both the horizontal and the vertical group. Any row
        // added above must also be added here, at the place in this sequence where it should
        // appear.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(aiServicePanel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(stockTypePanel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(stockCodePanel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(yearPanel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(unitPanel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(emotionPanel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(optionComponents.getGenerateImage())
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(optionComponents.getRegenerateReturnedArticlesBox())
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(optionComponents.getTranslate())
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(optionComponents.getChartOnly())
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(optionComponents.getChartWithPastData())
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(optionComponents.getResolverMode())
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addContainerGap(24, Short.MAX_VALUE)
                        )
        );
        return panel;
    }

    /**
     * The listener gets the same optionComponents the form shows, so clicking start uses whatever
     * the user has entered. startBtn and stopBtn are already set by their field initializers when
     * this runs.
     */
    JPanel initActionPanel() {
        AIWriterListener listener = new AIWriterListener(aiWriter, contentPanel, optionComponents);
        return UITools.initStartStopButtonsPanel(listener, startBtn, stopBtn);
    }

    /**
     * Passes aiWriter as the BTService; all button handling comes from BaseActionController, and
     * this subclass only binds the service, the content panel and the components.
     */
    class AIWriterListener extends BaseActionController {
        AIWriterListener(BTService service, ContentPanel panel, AIWriterComponents optionComponents) {
            super(service, panel, optionComponents);
        }
    }

    class AICheckListener extends BaseActionController {
        AICheckListener(BTService service, ContentPanel panel, AIWriterComponents optionComponents) {
            super(service, panel, optionComponents);
        }
    }

    /**
     * These are declared after the methods but are still initialized with the other fields before
     * the constructor body. That is why initActionPanel can hand them to UITools during
     * initComponents.
     */
    JButton startBtn = UITools.createStartButton("开始");
    JButton stopBtn = UITools.createStopButton("停止");
    JButton startCheckBtn = UITools.createStartButton("开始");
    JButton stopCheckBtn = UITools.createStopButton("停止");


}
