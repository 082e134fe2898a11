/*
 * Persists ThrTransactionArchiveEntity records, an id with orderId, date_time and voucherId
 * strings, in a four-column SQLite table through greenDAO's AbstractDao. createTable and dropTable
 * handle the schema. The bindValues overloads write the three text fields and the optional id into
 * statements, and readKey and the readEntity overloads read them back from cursor rows. Every one
 * of these depends on the same fixed column order, and updateKeyAfterInsert stores the id SQLite
 * assigns on insert.
 */
package caltevex.smartrecycling.base.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import caltevex.smartrecycling.base.entity.ThrTransactionArchiveEntity;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** DAO for table "THR_TRANSACTION_ARCHIVE_ENTITY". */
public class ThrTransactionArchiveEntityDao extends AbstractDao<ThrTransactionArchiveEntity, Long> {

    /**
     * Same name as the quoted table in the create and drop statements.
     */
    public static final String TABLENAME = "THR_TRANSACTION_ARCHIVE_ENTITY";

    /** Properties of entity ThrTransactionArchiveEntity; the ordinal is the column position. */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property OrderId = new Property(1, String.class, "orderId", false, "ORDER_ID");
        public final static Property Date_time = new Property(2, String.class, "date_time", false, "DATE_TIME");
        /**
         * voucherId is ordinal 3: cursor offset + 3 and, because binds start at 1, parameter 4.
         */
        public final static Property VoucherId = new Property(3, String.class, "voucherId", false, "VOUCHER_ID");
    }

    public ThrTransactionArchiveEntityDao(DaoConfig config) {
        super(config);
    }

    /**
     * Also passes a DaoSession to AbstractDao alongside the configuration.
     */
    public ThrTransactionArchiveEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Columns _id, ORDER_ID, DATE_TIME and VOUCHER_ID are created in that order, fixing
        // positions 0 to 3 for all reads and binds.
        db.execSQL("CREATE TABLE " + constraint + "\"THR_TRANSACTION_ARCHIVE_ENTITY\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"ORDER_ID\" TEXT," + // 1: orderId
                "\"DATE_TIME\" TEXT," + // 2: date_time
                "\"VOUCHER_ID\" TEXT);"); // 3: voucherId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"THR_TRANSACTION_ARCHIVE_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ThrTransactionArchiveEntity entity) {
        // Clearing first keeps a reused statement from carrying an earlier entity's value into a
        // parameter whose field is null now.
        stmt.clearBindings();

        Long id = entity.getId();
        // Left unbound when null, so the AUTOINCREMENT key gets a fresh value from SQLite.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String orderId = entity.getOrderId();
        if (orderId != null) {
            stmt.bindString(2, orderId);
        }

        String date_time = entity.getDate_time();
        if (date_time != null) {
            stmt.bindString(3, date_time);
        }

        String voucherId = entity.getVoucherId();
        if (voucherId != null) {
            stmt.bindString(4, voucherId);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, ThrTransactionArchiveEntity entity) {
        // Duplicate of the DatabaseStatement binding for an Android SQLiteStatement; any change to
        // one applies to the other.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String orderId = entity.getOrderId();
        if (orderId != null) {
            stmt.bindString(2, orderId);
        }

        String date_time = entity.getDate_time();
        if (date_time != null) {
            stmt.bindString(3, date_time);
        }

        String voucherId = entity.getVoucherId();
        if (voucherId != null) {
            stmt.bindString(4, voucherId);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the first column of this entity in the row; with offset 2 the key would be
        // read from column 2.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public ThrTransactionArchiveEntity readEntity(Cursor cursor, int offset) {
        // Arguments follow the column order, each NULL column becoming a null field.
        return new ThrTransactionArchiveEntity(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // orderId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // date_time
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // voucherId
        );
    }

    @Override
    public void readEntity(Cursor cursor, ThrTransactionArchiveEntity entity, int offset) {
        // Overwrites all four fields of the given instance from the row, including id.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setOrderId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDate_time(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setVoucherId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    @Override
    protected final Long updateKeyAfterInsert(ThrTransactionArchiveEntity entity, long rowId) {
        // rowId is the key SQLite produced for the insert; it is stored in the entity and also
        // returned.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(ThrTransactionArchiveEntity entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(ThrTransactionArchiveEntity entity) {
        // A null entity causes a NullPointerException here; getKey instead returns null for one.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // true allows AbstractDao to issue updates against this table.
        return true;
    }

}
