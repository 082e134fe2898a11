/*
 * Persists MonitorImgEntity objects in a three-column SQLite table on top of greenDAO's
 * AbstractDao. The static createTable and dropTable methods manage the schema. The bindValues
 * overloads copy an entity's fields into insert and update statements, and readKey and the
 * readEntity overloads rebuild entities from cursor rows. All of them rely on one column order,
 * id, imgPath, date_time, so a new or moved field must be changed together in Properties, the
 * CREATE TABLE text, the bind indices and the cursor offsets.
 */
package caltevex.smartrecycling.base.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import caltevex.smartrecycling.base.entity.MonitorImgEntity;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** DAO for table "MONITOR_IMG_ENTITY". */
public class MonitorImgEntityDao extends AbstractDao<MonitorImgEntity, Long> {

    public static final String TABLENAME = "MONITOR_IMG_ENTITY";

    /** Properties of entity MonitorImgEntity; the ordinal is the column position. */
    public static class Properties {
        /**
         * Ordinal 0 with the primary-key flag ties id to _id; the same position is cursor offset +
         * 0 and bind index 1.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ImgPath = new Property(1, String.class, "imgPath", false, "IMG_PATH");
        public final static Property Date_time = new Property(2, String.class, "date_time", false, "DATE_TIME");
    }

    public MonitorImgEntityDao(DaoConfig config) {
        super(config);
    }

    public MonitorImgEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"MONITOR_IMG_ENTITY\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"IMG_PATH\" TEXT," + // 1: imgPath
                "\"DATE_TIME\" TEXT);"); // 2: date_time
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MONITOR_IMG_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, MonitorImgEntity entity) {
        // Statements can be reused across entities, so old bindings are cleared first; otherwise a
        // null field would keep the previous entity's value instead of becoming NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id stays unbound, so SQLite stores NULL in the AUTOINCREMENT key column and picks
        // a new row id.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String imgPath = entity.getImgPath();
        if (imgPath != null) {
            stmt.bindString(2, imgPath);
        }

        String date_time = entity.getDate_time();
        if (date_time != null) {
            stmt.bindString(3, date_time);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, MonitorImgEntity entity) {
        // Mirrors the DatabaseStatement overload for a plain Android SQLiteStatement; both must
        // bind the same indices.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String imgPath = entity.getImgPath();
        if (imgPath != null) {
            stmt.bindString(2, imgPath);
        }

        String date_time = entity.getDate_time();
        if (date_time != null) {
            stmt.bindString(3, date_time);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public MonitorImgEntity readEntity(Cursor cursor, int offset) {
        // Each column is tested with isNull first, so a NULL column becomes a null field rather
        // than whatever getLong or getString yields for it.
        return new MonitorImgEntity(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // imgPath
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // date_time
        );
    }

    @Override
    public void readEntity(Cursor cursor, MonitorImgEntity entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setImgPath(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDate_time(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    protected final Long updateKeyAfterInsert(MonitorImgEntity entity, long rowId) {
        // rowId is the id SQLite assigned during the insert; writing it back lets later updates
        // and deletes of this object find its row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(MonitorImgEntity entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(MonitorImgEntity entity) {
        // Expects a non-null entity, unlike getKey; true means the object already has a row id.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets AbstractDao run updates on this table.
        return true;
    }

}
