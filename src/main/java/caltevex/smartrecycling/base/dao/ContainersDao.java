/*
 * Maps Containers objects to a SQLite table in which each row links an order id to one barcode
 * under an auto-assigned id. Through greenDAO's AbstractDao, bindValues fills insert and update
 * statements from the object, and readEntity builds or refreshes objects from cursor columns
 * starting at an offset. updateKeyAfterInsert copies the generated id back into the inserted
 * object. Properties, createTable and every bind and read index share one column order.
 */
package caltevex.smartrecycling.base.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import caltevex.smartrecycling.base.entity.Containers;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** DAO for table "CONTAINERS". */
public class ContainersDao extends AbstractDao<Containers, Long> {

    public static final String TABLENAME = "CONTAINERS";

    /** Properties of entity Containers; the ordinal is the column position. */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property OrderId = new Property(1, String.class, "orderId", false, "ORDER_ID");
        /**
         * Neither ORDER_ID nor BARCODE is indexed or unique, so one order can have many barcodes,
         * and the same barcode can repeat, even within one order.
         */
        public final static Property Barcode = new Property(2, String.class, "barcode", false, "BARCODE");
    }

    public ContainersDao(DaoConfig config) {
        super(config);
    }

    public ContainersDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"CONTAINERS\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"ORDER_ID\" TEXT," + // 1: orderId
                "\"BARCODE\" TEXT);"); // 2: barcode
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CONTAINERS\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Containers entity) {
        // Clearing the reused statement makes any null field go in as NULL instead of a value left
        // from the previous entity.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves parameter 1 as NULL, so SQLite assigns the next AUTOINCREMENT key; with
        // ids up to 9 ever used, the new row gets 10.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String orderId = entity.getOrderId();
        if (orderId != null) {
            stmt.bindString(2, orderId);
        }

        String barcode = entity.getBarcode();
        if (barcode != null) {
            stmt.bindString(3, barcode);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Containers entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String orderId = entity.getOrderId();
        if (orderId != null) {
            stmt.bindString(2, orderId);
        }

        String barcode = entity.getBarcode();
        if (barcode != null) {
            stmt.bindString(3, barcode);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Containers readEntity(Cursor cursor, int offset) {
        // The columns are read from offset onward in constructor order; with offset 2, orderId
        // comes from column 3 and barcode from column 4.
        return new Containers(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // orderId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // barcode
        );
    }

    @Override
    public void readEntity(Cursor cursor, Containers entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setOrderId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setBarcode(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    protected final Long updateKeyAfterInsert(Containers entity, long rowId) {
        // The returned row id equals _id here, so the inserted instance now holds its key for
        // later updates or deletes.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Containers entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(Containers entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
