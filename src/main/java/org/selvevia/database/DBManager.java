package org.selvevia.database;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.nutz.dao.Chain;
import org.nutz.dao.Condition;
import org.nutz.dao.Dao;
import org.nutz.dao.FieldFilter;
import org.nutz.dao.entity.MappingField;
import org.nutz.dao.impl.NutDao;
import org.nutz.dao.impl.SimpleDataSource;
import org.selvevia.model.Enums;

import com.google.inject.Singleton;

/**
 * The local store: a SQLite file under data/db, through a nutz Dao. A table is created from its
 * entity's annotations the first time the manager meets the class, only when it is missing.
 */
@Singleton
public class DBManager {

    protected volatile Dao dao;

    private final Set<Class<?>> tables = ConcurrentHashMap.newKeySet();

    protected String fileName() {
        return "data.db";
    }

    /** Opens the store once; later calls keep the open one. */
    public synchronized void connect() {
        if (dao == null) {
            open(dataSource("jdbc:sqlite:" + Enums.Dirs.DB.toPath(fileName()).getAbsolutePath(), null, null));
        }
    }

    protected void open(DataSource dataSource) {
        tables.clear();
        dao = new NutDao(dataSource);
    }

    protected static DataSource dataSource(String url, String user, String password) {
        SimpleDataSource dataSource = new SimpleDataSource();
        dataSource.setJdbcUrl(url);
        dataSource.setUsername(user);
        dataSource.setPassword(password);
        return dataSource;
    }

    /** The Dao, with the table of the class ready. */
    protected Dao dao(Class<?> clazz) {
        if (dao == null) {
            connect();
        }
        if (tables.add(clazz) && !dao.exists(clazz)) {
            dao.create(clazz, false);
        }
        return dao;
    }

    /** Null when there is no such row. */
    public <T> T readById(String id, Class<T> clazz) {
        return dao(clazz).fetch(clazz, id);
    }

    public <T> T readById(long id, Class<T> clazz) {
        return dao(clazz).fetch(clazz, id);
    }

    /** Inserts the row, or replaces the one with the same key; a given numeric id is kept. */
    public <T> void save(T entity, Class<T> clazz) {
        Dao d = dao(clazz);
        if (d.update(entity) == 0) {
            MappingField id = d.getEntity(clazz).getIdField();
            if (id != null && ((Number) id.getValue(entity)).longValue() != 0) {
                d.insert(clazz, Chain.from(entity, null, d));
            } else {
                d.insert(entity);
            }
        }
    }

    public <T> T insert(T entity) {
        return dao(entity.getClass()).insert(entity);
    }

    public <T> int update(T entity, Class<T> clazz) {
        return dao(clazz).update(entity);
    }

    /** Updates only the fields the filter lets through. */
    public int update(Object entity, FieldFilter filter) {
        Dao d = dao(entity.getClass());
        int[] count = new int[1];
        filter.run(() -> count[0] = d.update(entity));
        return count[0];
    }

    public int update(Class<?> clazz, Chain chain, Condition cnd) {
        return dao(clazz).update(clazz, chain, cnd);
    }

    public <T> List<T> query(Class<T> clazz, Condition cnd) {
        return dao(clazz).query(clazz, cnd);
    }

    public <T> List<T> readAll(Class<T> clazz) {
        return dao(clazz).query(clazz, null);
    }

    public <T> T fetch(Class<T> clazz, Condition cnd) {
        return dao(clazz).fetch(clazz, cnd);
    }

    public int count(Class<?> clazz, Condition cnd) {
        return dao(clazz).count(clazz, cnd);
    }
}
