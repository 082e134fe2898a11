/*
 * Maps WriteOffEntity to the WRITE_OFF_ENTITY table, whose three columns are an autoincrement
 * "_id" key, VOUCHER_ID and DATE_TIME. greenDAO's AbstractDao calls bindValues to write an entity
 * into an insert or update statement, and readKey and readEntity to turn cursor rows back into
 * entities. After an insert it calls updateKeyAfterInsert. Each Properties ordinal is the column's
 * position, so it is the cursor offset and one less than the bind index.
 */
package caltevex.smartrecycling.base.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import caltevex.smartrecycling.base.entity.WriteOffEntity;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** DAO for table "WRITE_OFF_ENTITY". */
public class WriteOffEntityDao extends AbstractDao<WriteOffEntity, Long> {

    public static final String TABLENAME = "WRITE_OFF_ENTITY";

    /** Properties of entity WriteOffEntity; the ordinal is the column position. */
    public static class Properties {
        /**
         * The true flag marks the primary key, so ordinal 0 is bind index 1 and cursor column
         * offset + 0.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property VoucherId = new Property(1, String.class, "voucherId", false, "VOUCHER_ID");
        public final static Property Date_time = new Property(2, String.class, "date_time", false, "DATE_TIME");
    }

    public WriteOffEntityDao(DaoConfig config) {
        super(config);
    }

    public WriteOffEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // Without IF NOT EXISTS, SQLite fails the statement when the table is already there.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"WRITE_OFF_ENTITY\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"VOUCHER_ID\" TEXT," + // 1: voucherId
                "\"DATE_TIME\" TEXT);"); // 2: date_time
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Without IF EXISTS, SQLite fails the statement when the table is missing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"WRITE_OFF_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, WriteOffEntity entity) {
        // Null fields are skipped rather than bound, so clearing first leaves them NULL instead of
        // keeping the previous entity's values in a reused statement.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // An unbound id stays NULL, so SQLite assigns the AUTOINCREMENT row id on insert.
            stmt.bindLong(1, id);
        }

        String voucherId = entity.getVoucherId();
        if (voucherId != null) {
            stmt.bindString(2, voucherId);
        }

        String date_time = entity.getDate_time();
        if (date_time != null) {
            stmt.bindString(3, date_time);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, WriteOffEntity entity) {
        // Same binding for Android's SQLiteStatement; the indexes here must match the
        // DatabaseStatement variant above.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String voucherId = entity.getVoucherId();
        if (voucherId != null) {
            stmt.bindString(2, voucherId);
        }

        String date_time = entity.getDate_time();
        if (date_time != null) {
            stmt.bindString(3, date_time);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets this entity's columns start anywhere in the cursor, not only at column
        // 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public WriteOffEntity readEntity(Cursor cursor, int offset) {
        // The argument order must match WriteOffEntity's all-args constructor: id, voucherId,
        // date_time. A row (5, "V1", NULL) becomes WriteOffEntity(5L, "V1", null).
        return new WriteOffEntity(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // voucherId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // date_time
        );
    }

    @Override
    public void readEntity(Cursor cursor, WriteOffEntity entity, int offset) {
        // Fills an existing instance with the same column-to-field mapping, for callers that reuse
        // objects.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setVoucherId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDate_time(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    protected final Long updateKeyAfterInsert(WriteOffEntity entity, long rowId) {
        // Writes the SQLite row id back into the entity, so later key-based update or delete finds
        // the same row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(WriteOffEntity entity) {
        // A null entity yields a null key instead of throwing.
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(WriteOffEntity entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
