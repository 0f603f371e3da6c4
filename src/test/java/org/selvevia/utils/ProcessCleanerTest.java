package org.selvevia.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.selvevia.model.Enums;

class ProcessCleanerTest {

    private static Process browserLike(String userDataDir) throws Exception {
        return new ProcessBuilder("python3", "-c", "import time; time.sleep(60)", "--user-data-dir=" + userDataDir).start();
    }

    /** Only a process on one of this program's profiles is ended; one on another folder keeps running. */
    @Test
    void endsOnlyBrowsersOfOwnProfiles() throws Exception {
        Process own = browserLike(Enums.Dirs.Profiles.toPath("ProcessCleanerTest").getAbsolutePath());
        Process other = browserLike("/tmp/other-program/profiles/ProcessCleanerTest");
        try {
            ProcessCleaner.cleanWebDriver();
            assertTrue(own.waitFor(10, TimeUnit.SECONDS));
            assertFalse(other.waitFor(1, TimeUnit.SECONDS));
        } finally {
            own.destroy();
            other.destroy();
        }
    }
}
