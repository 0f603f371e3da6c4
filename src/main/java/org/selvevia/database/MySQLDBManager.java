/*
 * Points the base store at a MariaDB server chosen by environment, and gives each data operation a
 * form that takes a service for error reporting. Each of those forms runs the matching inherited
 * operation through logged. That method writes a RuntimeException's message to the service's panel
 * and rethrows the exception unchanged. The live field remembers which environment the open
 * connection belongs to, so asking for the other environment reopens the connection and asking for
 * the same one keeps it.
 */
package org.selvevia.database;

import java.sql.SQLException;
import java.util.List;
import java.util.function.Supplier;

import org.mariadb.jdbc.MariaDbPoolDataSource;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.FieldFilter;
import org.selvevia.model.ConnectionConfig;
import org.selvevia.model.Settings;
import org.selvevia.service.BaseService;
import org.selvevia.utils.ConfigLoader;
import org.selvevia.utils.Exceptions;

import com.google.inject.Singleton;

/**
 * The program's own MariaDB database. connect() follows the "Live Environment" setting,
 * connect(live) reads config/live/mysql.json or config/dev/mysql.json. The forms that take a
 * service write a failure to that service's panel before passing it on.
 */
@Singleton
public class MySQLDBManager extends DBManager {

    /**
     * Null until the first successful connect. If the pool fails to open, the previous value and
     * Dao stay in place.
     */
    private Boolean live;

    /**
     * A subclass overrides this to read a different file from the same live or dev folder.
     */
    protected String configName() {
        return "mysql";
    }

    @Override
    public void connect() {
        // Settings are read again on every call, so the current setting decides. The inherited
        // dao(clazz) reaches this method whenever no connection is open.
        connect(new ConfigLoader().load("settings", Settings.class).isLive());
    }

    /** Opens the live or the dev database; a second call for the same one keeps the connection. */
    public synchronized void connect(boolean live) {
        // For example, connect(true) followed by connect(true) returns here, while a later
        // connect(false) opens the dev database and replaces the Dao.
        if (dao != null && this.live != null && this.live == live) {
            return;
        }
        ConnectionConfig config = new ConfigLoader().load((live ? "live/" : "dev/") + configName(), ConnectionConfig.class);
        String url = String.format("jdbc:mariadb://%s:%d/%s?user=%s&password=%s", config.getHost(), config.getPort(),
                config.getDatabase(), config.getUser(), config.getPassword());
        try {
            // Pooled, so the many small queries of a crawl don't each open a connection.
            open(new MariaDbPoolDataSource(url));
        } catch (SQLException e) {
            // Wrapped as an unchecked exception, so callers of connect need no throws clause.
            throw new Exceptions.BusinessException(e);
        }
        // Set only after open succeeds, so it names an environment whose connection actually
        // opened.
        this.live = live;
    }

    public <T> T readById(String id, Class<T> clazz, BaseService service) {
        return logged(service, () -> readById(id, clazz));
    }

    public <T> T readById(long id, Class<T> clazz, BaseService service) {
        return logged(service, () -> readById(id, clazz));
    }

    public <T> T insert(T entity, BaseService service) {
        return logged(service, () -> insert(entity));
    }

    public <T> void save(T entity, Class<T> clazz, BaseService service) {
        logged(service, () -> {
            save(entity, clazz);
            return null;
        });
    }

    public <T> int update(T entity, Class<T> clazz, BaseService service) {
        return logged(service, () -> update(entity, clazz));
    }

    public int update(Object entity, BaseService service) {
        // Unlike the form that takes a class, this one gets the table from the entity's runtime
        // class.
        return logged(service, () -> dao(entity.getClass()).update(entity));
    }

    public int update(Object entity, FieldFilter filter, BaseService service) {
        return logged(service, () -> update(entity, filter));
    }

    /** Updates only the named fields, a comma-separated list. */
    public int update(Object entity, BaseService service, String fields) {
        // The list becomes an anchored pattern of field names for the Dao's partial update. For
        // example, "title, content" becomes ^(title|content)$, with the spaces around the commas
        // dropped.
        String actived = "^(" + fields.replaceAll("\\s*,\\s*", "|") + ")$";
        return logged(service, () -> dao(entity.getClass()).update(entity, actived));
    }

    public int update(Class<?> clazz, Chain chain, Cnd cnd, BaseService service) {
        return logged(service, () -> update(clazz, chain, cnd));
    }

    public <T> T fetch(Class<T> clazz, Cnd cnd, BaseService service) {
        return logged(service, () -> fetch(clazz, cnd));
    }

    public int count(Class<?> clazz, Cnd cnd, BaseService service) {
        return logged(service, () -> count(clazz, cnd));
    }

    public <T> List<T> query(Class<T> clazz, Cnd cnd, BaseService service) {
        return logged(service, () -> query(clazz, cnd));
    }

    /**
     * service may be null; the error is then only rethrown. Supplier declares no checked
     * exceptions, so only runtime failures can pass through here.
     */
    private <R> R logged(BaseService service, Supplier<R> operation) {
        try {
            return operation.get();
        } catch (RuntimeException e) {
            if (service != null) {
                service.error("Database error: " + e.getMessage());
            }
            // Rethrown so callers still see the failure; the panel message is written in addition
            // to it.
            throw e;
        }
    }
}
