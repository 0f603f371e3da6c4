/*
 * Checks that MySQLDBManager.connect() chooses its database from the "live" flag in
 * config/settings.json. The test overwrites that file, reconnects, asks the server which database
 * the Dao is on, and always writes the saved file back.
 */
package org.selvevia.database;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.selvevia.service.ApplicationContext;

class MySQLDBManagerTest {

    /**
     * Runs SELECT DATABASE() through the manager's own Dao, so the answer names the database that
     * the last connect() opened.
     */
    private static String database(MySQLDBManager manager) {
        Sql sql = Sqls.fetchString("SELECT DATABASE()");
        manager.dao.execute(sql);
        return sql.getString();
    }

    /** connect() follows the saved "Live Environment" setting. */
    @Test
    void connectFollowsLiveSetting() throws Exception {
        File settings = new File("config/settings.json");
        String saved = FileUtils.readFileToString(settings, StandardCharsets.UTF_8);
        MySQLDBManager manager = ApplicationContext.getBean(MySQLDBManager.class);
        try {
            FileUtils.writeStringToFile(settings, "{\"live\":true}", StandardCharsets.UTF_8);
            manager.connect();
            assertEquals("selvevia_live", database(manager));
            FileUtils.writeStringToFile(settings, "{\"live\":false}", StandardCharsets.UTF_8);
            manager.connect();
            assertEquals("selvevia_dev", database(manager));
        } finally {
            // Restores the settings file even when an assertion fails, so later tests read the
            // original setting.
            FileUtils.writeStringToFile(settings, saved, StandardCharsets.UTF_8);
        }
    }
}
