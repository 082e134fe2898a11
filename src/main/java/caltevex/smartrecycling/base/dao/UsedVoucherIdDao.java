/*
 * Keeps UsedVoucherId records, an id and one voucherId string, in a two-column SQLite table
 * through greenDAO's AbstractDao. The bindValues overloads write both values into statement
 * parameters 1 and 2. readKey and readEntity read columns offset and offset + 1 back out, and
 * updateKeyAfterInsert stores the id SQLite gives a new row. The same id, voucherId order holds in
 * every one of these places.
 */
package caltevex.smartrecycling.base.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import caltevex.smartrecycling.base.entity.UsedVoucherId;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** DAO for table "USED_VOUCHER_ID". */
public class UsedVoucherIdDao extends AbstractDao<UsedVoucherId, Long> {

    public static final String TABLENAME = "USED_VOUCHER_ID";

    /** Properties of entity UsedVoucherId; the ordinal is the column position. */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Ordinal 1: cursor offset + 1, bind parameter 2.
         */
        public final static Property VoucherId = new Property(1, String.class, "voucherId", false, "VOUCHER_ID");
    }

    public UsedVoucherIdDao(DaoConfig config) {
        super(config);
    }

    public UsedVoucherIdDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // The table has only _id and VOUCHER_ID; nothing in this schema stops the same voucherId
        // from being stored twice.
        db.execSQL("CREATE TABLE " + constraint + "\"USED_VOUCHER_ID\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"VOUCHER_ID\" TEXT);"); // 1: voucherId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USED_VOUCHER_ID\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, UsedVoucherId entity) {
        // Reset first so a null voucherId is stored as NULL instead of the last bound value.
        stmt.clearBindings();

        Long id = entity.getId();
        // An unset id leaves parameter 1 NULL, and SQLite assigns the key.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String voucherId = entity.getVoucherId();
        if (voucherId != null) {
            stmt.bindString(2, voucherId);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, UsedVoucherId entity) {
        // Same steps as the DatabaseStatement overload, for an Android SQLiteStatement.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String voucherId = entity.getVoucherId();
        if (voucherId != null) {
            stmt.bindString(2, voucherId);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public UsedVoucherId readEntity(Cursor cursor, int offset) {
        // isNull checks turn NULL columns into null fields.
        return new UsedVoucherId(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // voucherId
        );
    }

    @Override
    public void readEntity(Cursor cursor, UsedVoucherId entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setVoucherId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
    }

    @Override
    protected final Long updateKeyAfterInsert(UsedVoucherId entity, long rowId) {
        // Writes the assigned row id into the entity so later updates or deletes can locate it.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(UsedVoucherId entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(UsedVoucherId entity) {
        // Expects a non-null entity, while getKey tolerates null.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
