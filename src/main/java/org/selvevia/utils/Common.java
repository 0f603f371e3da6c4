package org.selvevia.utils;

import java.awt.Desktop;
import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers that reach this machine's desktop.
 */
public class Common {
    private static final Logger logger = LoggerFactory.getLogger(Common.class);

    private Common() {
    }

    /** Opens the file or folder with the desktop's handler; where there is none, only logs its path. */
    public static void openFileOrDir(File file) {
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            logger.info("No desktop to open {}", file.getAbsolutePath());
            return;
        }
        try {
            Desktop.getDesktop().open(file);
        } catch (Exception e) {
            logger.warn("Unable to open {}: {}", file.getAbsolutePath(), e.getMessage());
        }
    }
}
