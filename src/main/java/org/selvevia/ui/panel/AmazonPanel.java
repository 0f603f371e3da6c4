/*
 * Builds a Swing panel with a scrollable message area in the center and a crawler control panel on
 * the left, which is handed that same message area.
 */
package org.selvevia.ui.panel;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;

import org.selvevia.model.Message;
import org.selvevia.ui.panel.amazon.CrawlerControlPanel;

public class AmazonPanel extends BasePanel {
   public AmazonPanel() {
      super();
      
      // The 5-pixel horizontal and vertical gaps separate the west control panel from the center
      // scroll pane.
      setLayout(new BorderLayout(5, 5));

      final ContentPanel contentPanel = new ContentPanel();
      contentPanel.setSize(800, 600);
      contentPanel.writeMessage(Message.positive("Hello Amazon"));
      JScrollPane scrollPane = new JScrollPane(contentPanel);
      scrollPane.setHorizontalScrollBarPolicy(javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      scrollPane.setVerticalScrollBarPolicy(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
      
      // The content panel must be built before this line, since the control panel takes that same
      // instance.
      CrawlerControlPanel controlPanel = new CrawlerControlPanel(contentPanel);
      controlPanel.setAppName(getAppName());

      add(controlPanel, BorderLayout.WEST);
      add(scrollPane, BorderLayout.CENTER);

      setVisible(true);
   }
}
