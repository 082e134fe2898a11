/*
 * Stores UploadRunningLogEntity rows, each an id with logPath and date_time strings, in a SQLite
 * table by way of greenDAO's AbstractDao. Entities flow in through the bindValues overloads, which
 * place fields into statement parameters 1 to 3. They flow out through readEntity, which reads
 * cursor columns offset to offset + 2 in the same order. The id is assigned by SQLite on insert
 * and copied back by updateKeyAfterInsert.
 */
package caltevex.smartrecycling.base.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import caltevex.smartrecycling.base.entity.UploadRunningLogEntity;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** DAO for table "UPLOAD_RUNNING_LOG_ENTITY". */
public class UploadRunningLogEntityDao extends AbstractDao<UploadRunningLogEntity, Long> {

    public static final String TABLENAME = "UPLOAD_RUNNING_LOG_ENTITY";

    /** Properties of entity UploadRunningLogEntity; the ordinal is the column position. */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Ordinal 1 pairs logPath with cursor offset + 1 and bind parameter 2.
         */
        public final static Property LogPath = new Property(1, String.class, "logPath", false, "LOG_PATH");
        public final static Property Date_time = new Property(2, String.class, "date_time", false, "DATE_TIME");
    }

    public UploadRunningLogEntityDao(DaoConfig config) {
        // Builds the DAO from configuration alone, without a session.
        super(config);
    }

    public UploadRunningLogEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // _id is INTEGER PRIMARY KEY AUTOINCREMENT, so SQLite chooses ids for rows inserted with a
        // NULL id and does not reuse one from a deleted row.
        db.execSQL("CREATE TABLE " + constraint + "\"UPLOAD_RUNNING_LOG_ENTITY\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"LOG_PATH\" TEXT," + // 1: logPath
                "\"DATE_TIME\" TEXT);"); // 2: date_time
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // IF EXISTS is added only when ifExists is true; otherwise dropping a missing table raises
        // an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"UPLOAD_RUNNING_LOG_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, UploadRunningLogEntity entity) {
        // Bindings are reset so that a null field on this entity is written as NULL rather than a
        // value left from an earlier use of the statement.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String logPath = entity.getLogPath();
        if (logPath != null) {
            stmt.bindString(2, logPath);
        }

        String date_time = entity.getDate_time();
        // date_time is ordinal 2 and so parameter 3.
        if (date_time != null) {
            stmt.bindString(3, date_time);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, UploadRunningLogEntity entity) {
        // Matches the DatabaseStatement overload parameter for parameter, for an Android
        // SQLiteStatement.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String logPath = entity.getLogPath();
        if (logPath != null) {
            stmt.bindString(2, logPath);
        }

        String date_time = entity.getDate_time();
        if (date_time != null) {
            stmt.bindString(3, date_time);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // With offset 0 the key is column 0; a NULL there gives null rather than a number.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public UploadRunningLogEntity readEntity(Cursor cursor, int offset) {
        return new UploadRunningLogEntity(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // logPath
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // date_time
        );
    }

    @Override
    public void readEntity(Cursor cursor, UploadRunningLogEntity entity, int offset) {
        // Updates the passed instance in place, reading the same three positions as the
        // constructing overload.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLogPath(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDate_time(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    protected final Long updateKeyAfterInsert(UploadRunningLogEntity entity, long rowId) {
        // Copies the row id SQLite assigned into the entity and returns it as the key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(UploadRunningLogEntity entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(UploadRunningLogEntity entity) {
        // Does not accept a null entity; returns true once the object has an id.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
