/*
 * Shows the live flag of a Settings as a Swing checkbox labelled Live Environment and reads it
 * back into a new Settings.
 */
package org.selvevia.model;

import javax.swing.JCheckBox;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class SettingsComponents {
	protected JCheckBox live = new JCheckBox();

	public SettingsComponents(Settings settings) {
		init(settings);
	}

	public Settings toSettings() {
		Settings settings = new Settings();
		settings.setLive(live.isSelected());
		return settings;
	}

	public void init(Settings settings) {
		// init builds a new box, so a box taken before init is not the one toSettings reads.
		live = new JCheckBox();
		live.setText("Live Environment");
		if (settings.isLive()) {
			live.setSelected(true);
		}
	}
}
