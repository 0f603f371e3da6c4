package org.selvevia.database;

import com.google.inject.Singleton;

/**
 * A second local SQLite store, data/db/local.db.
 */
@Singleton
public class LocalDBManager extends DBManager {

    @Override
    protected String fileName() {
        return "local.db";
    }
}
