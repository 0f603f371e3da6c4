/*
 * Opens MainFrame on the event thread, clicks the first item of its first menu, and checks the
 * settings dialog and its Save. config/settings.json is read first and written back in finally, so
 * the test's {"live":true} and {"live":false} do not stay. Swing components are created and
 * changed only inside EventQueue.invokeAndWait. The dialog is found by polling the open windows,
 * and its controls by searching the component tree for a button of a given type and text.
 */
package org.selvevia.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.selvevia.action.ConfigAction;
import org.selvevia.ui.dialog.SettingsDialog;

/**
 * The main window and its settings menu: the item opens the dialog with the saved value, and Save
 * writes config/settings.json.
 */
class MainFrameTest {

    @Test
    void settingsMenuOpensDialogAndSaves() throws Exception {
        File settings = new File("config/settings.json");
        String saved = FileUtils.readFileToString(settings, StandardCharsets.UTF_8);
        try {
            FileUtils.writeStringToFile(settings, "{\"live\":true}", StandardCharsets.UTF_8);
            // A one-element array lets the lambda run on the event thread hand the new frame back
            // to the test thread.
            MainFrame[] frame = new MainFrame[1];
            EventQueue.invokeAndWait(() -> {
                frame[0] = new MainFrame();
                frame[0].setVisible(true);
            });
            JMenuItem item = frame[0].getJMenuBar().getMenu(0).getItem(0);
            // The menu item's first action listener must be a ConfigAction.
            assertInstanceOf(ConfigAction.class, item.getActionListeners()[0]);

            // The dialog is looked up by polling after the click rather than taken from the click
            // itself.
            EventQueue.invokeAndWait(item::doClick);
            SettingsDialog dialog = waitForDialog();
            JCheckBox live = find(dialog, JCheckBox.class, "Live Environment");
            assertNotNull(live);
            // Checked because the file held {"live":true} before the frame was built.
            assertTrue(live.isSelected());

            // Unchecking the box and clicking Save run in one event-thread task, so Save sees the
            // box unchecked.
            EventQueue.invokeAndWait(() -> {
                live.setSelected(false);
                find(dialog, JButton.class, "保存").doClick();
            });
            // An exact string match, so the saved JSON must hold no spaces and no other keys.
            assertEquals("{\"live\":false}", FileUtils.readFileToString(settings, StandardCharsets.UTF_8));
            EventQueue.invokeAndWait(frame[0]::dispose);
        } finally {
            FileUtils.writeStringToFile(settings, saved, StandardCharsets.UTF_8);
        }
    }

    private static SettingsDialog waitForDialog() throws InterruptedException {
        // Up to 100 checks 100 ms apart, about 10 seconds, then the test fails with an
        // AssertionError.
        for (int i = 0; i < 100; i++) {
            for (java.awt.Window window : java.awt.Window.getWindows()) {
                if (window instanceof SettingsDialog && window.isShowing()) {
                    return (SettingsDialog) window;
                }
            }
            TimeUnit.MILLISECONDS.sleep(100);
        }
        throw new AssertionError("settings dialog did not open");
    }

    /**
     * A depth-first search that returns the first button of the given type whose text equals text
     * exactly, or null. Each component is tested before its children are searched.
     */
    static <T extends javax.swing.AbstractButton> T find(java.awt.Container container, Class<T> type, String text) {
        for (java.awt.Component component : container.getComponents()) {
            if (type.isInstance(component) && text.equals(((javax.swing.AbstractButton) component).getText())) {
                return type.cast(component);
            }
            if (component instanceof java.awt.Container) {
                T found = find((java.awt.Container) component, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
