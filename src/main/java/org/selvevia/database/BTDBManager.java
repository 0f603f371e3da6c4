package org.selvevia.database;

import com.google.inject.Singleton;

/**
 * The BT site's database (its ar_* article tables), on the same server as the program's own,
 * read from config/live/btdb.json or config/dev/btdb.json.
 */
@Singleton
public class BTDBManager extends MySQLDBManager {

    @Override
    protected String configName() {
        return "btdb";
    }
}
