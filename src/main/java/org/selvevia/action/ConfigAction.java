package org.selvevia.action;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.selvevia.ui.dialog.SettingsDialog;

/**
 * <strong>Class Name</strong>				ConfigAction.java.<br>
 * <strong>Description</strong>			Menu Action Processor.
 */
public class ConfigAction implements ActionListener{

	@Override
	public void actionPerformed(ActionEvent e) {
		// Final so the anonymous worker can read the menu command.
		final String command = e.getActionCommand();
		new SwingWorker<Void, Void>(){

			@Override
			protected Void doInBackground() {
				// Runs on a worker thread, so actionPerformed returns at once; the modal dialog is
				// built and shown on the event thread.
				SwingUtilities.invokeLater(() -> new SettingsDialog(null, command, true));
				return null;
			}
		}.execute();
	}

}
