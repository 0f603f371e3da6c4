/*
 * A small dialog for editing the program settings. It loads the saved settings into form
 * components and places their live control in the form. Save writes the components' values back
 * under the same settings name and then closes; Cancel closes without writing.
 */
package org.selvevia.ui.dialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import org.selvevia.model.Settings;
import org.selvevia.model.SettingsComponents;
import org.selvevia.utils.ConfigLoader;

/**
 * Edits the program settings (config/settings.json). Save writes them and closes the dialog.
 */
public class SettingsDialog extends JDialog {

    public SettingsDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
        ConfigLoader loader = new ConfigLoader();
        SettingsComponents components = new SettingsComponents(loader.load("settings", Settings.class));

        JPanel form = new JPanel(new FlowLayout(FlowLayout.LEFT));
        form.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        form.add(components.getLive());

        JButton save = new JButton("保存");
        save.addActionListener(e -> {
            loader.save("settings", components.toSettings());
            dispose();
        });
        JButton cancel = new JButton("取消");
        cancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(save);
        buttons.add(cancel);

        setLayout(new BorderLayout());
        add(form, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        setSize(320, 140);
        setLocationRelativeTo(owner);
        // setVisible is the constructor's last step, so with modal set to true the constructor
        // blocks until the dialog closes, and only after everything is laid out.
        setVisible(true);
    }
}
