/*
 * Builds the option and action column for legal search. The constructor loads an AIWriterOption
 * from the service's profile and wraps it in AIWriterComponents. It then creates the start and
 * stop buttons and calls initComponents. initLeftPanel stacks the AI service options, the search
 * result and concurrent job rows, the headless and live controls, the search engine box and the
 * buttons in one vertical GroupLayout column inside a scroll pane. The buttons are wired to a
 * LegalSearchListener built from the service, the ContentPanel and the same option components.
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
import org.selvevia.service.btimes.LegalServiceManager;
import org.selvevia.ui.panel.BasePanel;
import org.selvevia.ui.panel.ContentPanel;
import org.selvevia.utils.Tools;
import org.selvevia.utils.UITools;

public class LegalSearchControlPanel extends BasePanel {
	ContentPanel contentPanel;
	/**
	 * Resolved from ApplicationContext in a field initializer, so it is already set when the
	 * constructor body calls service.getProfile().
	 */
	private LegalServiceManager service = ApplicationContext.getBean(LegalServiceManager.class);
	AIWriterComponents optionComponents;

	JButton startBtn;
	JButton stopBtn;

	public LegalSearchControlPanel(ContentPanel contentPanel) {
		this.contentPanel = contentPanel;
		// initLeftPanel and initActionPanel read startBtn, stopBtn and optionComponents, so all
		// three must be assigned before either method runs.
		startBtn = UITools.createStartButton("开始");
		stopBtn = UITools.createStopButton("停止");

		AIWriterOption options = Tools.loadServiceOption(service.getProfile(), AIWriterOption.class);
		optionComponents = new AIWriterComponents(options);
		initComponents();
	}

	@Override
	protected JScrollPane initLeftPanel() {
		JScrollPane scrollPane = new JScrollPane();
		JPanel leftPanel = new JPanel();
		scrollPane.setViewportView(leftPanel);
		JPanel optionPanel = initOptionPanel();
		JPanel actionPanel = initActionPanel();
		JLabel searchResultNumLbl = new JLabel("搜索结果数量");
		JPanel searchResultNumPanel = UITools.initRowPair(searchResultNumLbl, optionComponents.getSearchResultNum(), 200, 80);

		JLabel concurrentJobsNumLbl = new JLabel("并发任务数量");
		JPanel concurrentJobsNumPanel = UITools.initRowPair(concurrentJobsNumLbl, optionComponents.getConcurrentJobsNum(), 200, 80);

		GroupLayout layout = new GroupLayout(leftPanel);
		leftPanel.setLayout(layout);
		// Horizontally, every row sits in one leading-aligned parallel group between container
		// gaps. The option and action panels are pinned at 410 wide and the search engine box at
		// 200, while the other rows keep their preferred width.
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(layout.createSequentialGroup()
								.addContainerGap()
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
										.addGroup(layout.createSequentialGroup()
												.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
														.addComponent(optionPanel, GroupLayout.PREFERRED_SIZE, 410, GroupLayout.PREFERRED_SIZE)
														.addComponent(searchResultNumPanel)
														.addComponent(concurrentJobsNumPanel)
														.addComponent(optionComponents.getHeadless())
														.addComponent(optionComponents.getLive())
														.addComponent(optionComponents.getSearchEngineBox(), GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)
														.addComponent(actionPanel, GroupLayout.PREFERRED_SIZE, 410, GroupLayout.PREFERRED_SIZE))
										)
								)
								.addContainerGap()
						)
		);
		// Vertically, the rows follow in this order with unrelated-component gaps between them.
		// Fixed heights are 170 for the options, 30 each for headless, live and the engine box,
		// and 100 for the buttons. The last gap prefers 20 and can stretch to take up spare
		// height.
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(layout.createSequentialGroup()
								.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
								.addComponent(optionPanel, GroupLayout.PREFERRED_SIZE, 170, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
								.addComponent(searchResultNumPanel)
								.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
								.addComponent(concurrentJobsNumPanel)
								.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
								.addComponent(optionComponents.getHeadless(), GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
								.addComponent(optionComponents.getLive(), GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
								.addComponent(optionComponents.getSearchEngineBox(), GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
								.addComponent(actionPanel, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
								.addContainerGap(20, Short.MAX_VALUE))
		);
		return scrollPane;
	}


	JPanel initActionPanel () {
		// Each call builds a new listener over the shared service, contentPanel and
		// optionComponents, then passes it with both buttons to UITools to make the button row.
		LegalSearchListener listener = new LegalSearchListener(service, contentPanel, optionComponents);
		return UITools.initStartStopButtonsPanel(listener, startBtn, stopBtn);
	}
	//left side option panel
	private JPanel initOptionPanel () {
		return optionComponents.aiServicePanel();
	}


	/**
	 * Adds nothing to BaseActionController; it only passes the three shared objects to the base
	 * constructor.
	 */
	private class LegalSearchListener extends BaseActionController {
		LegalSearchListener(LegalServiceManager service, ContentPanel contentPanel, AIWriterComponents optionComponents) {
			super(service, contentPanel, optionComponents);
		}
	}

}
