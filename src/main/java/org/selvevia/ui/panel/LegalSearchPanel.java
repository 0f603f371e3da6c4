/*
 * Lays out a legal-search screen, with a LegalSearchControlPanel on the west and a scrollable
 * ContentPanel in the centre.
 */
package org.selvevia.ui.panel;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;

import org.selvevia.ui.panel.bt.LegalSearchControlPanel;

public class LegalSearchPanel extends BasePanel {
	public LegalSearchPanel() {
		setLayout(new BorderLayout(5, 5));

		ContentPanel contentPanel = new ContentPanel();
		contentPanel.setSize(800, 600);
		JScrollPane scrollPane = new JScrollPane(contentPanel);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

		// The control panel gets the same contentPanel instance that the scroll pane shows, plus
		// the app name read from BasePanel.
		LegalSearchControlPanel controlPanel =  new LegalSearchControlPanel(contentPanel);
		controlPanel.setAppName(getAppName());
		add(controlPanel, BorderLayout.WEST);
		add(scrollPane, BorderLayout.CENTER);
		setVisible(true);
	}
}
