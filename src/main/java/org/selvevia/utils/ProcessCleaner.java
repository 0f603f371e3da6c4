package org.selvevia.utils;

import java.io.File;

import org.selvevia.model.Enums;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ends the browsers an earlier run of this program left behind, so their profiles are free again.
 */
public class ProcessCleaner {
    private static final Logger logger = LoggerFactory.getLogger(ProcessCleaner.class);

    private ProcessCleaner() {
    }

    /**
     * Ends every browser that runs on one of this program's profiles (data/profiles), and the
     * chromedriver that started it; browsers of other programs are left alone.
     */
    public static void cleanWebDriver() {
        final String profiles = "--user-data-dir=" + Enums.Dirs.Profiles.toPath().getAbsolutePath() + File.separator;
        ProcessHandle.allProcesses()
                .filter(process -> process.info().commandLine().orElse("").contains(profiles))
                .forEach(process -> {
                    process.parent()
                            .filter(parent -> parent.info().command().orElse("").contains("chromedriver"))
                            .ifPresent(ProcessHandle::destroy);
                    logger.info("End browser left behind: {}", process.pid());
                    process.destroy();
                });
    }
}
