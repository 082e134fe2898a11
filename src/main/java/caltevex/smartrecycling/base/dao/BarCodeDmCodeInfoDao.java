/*
 * Maps BarCodeDmCodeInfo objects to rows of a three-column SQLite table, each row pairing a
 * barcode string with a DM code string under an auto-assigned id. Through greenDAO's AbstractDao,
 * inserts and updates call bindValues to fill a prepared statement. Queries call readEntity to
 * build or refresh objects from a cursor, and updateKeyAfterInsert writes the new row id back into
 * the inserted object. The Properties ordinals, the CREATE TABLE column order and the bind and
 * read indexes describe one layout and must change together.
 */
package caltevex.smartrecycling.base.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import caltevex.smartrecycling.base.entity.BarCodeDmCodeInfo;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** DAO for table "BAR_CODE_DM_CODE_INFO". */
public class BarCodeDmCodeInfoDao extends AbstractDao<BarCodeDmCodeInfo, Long> {

    public static final String TABLENAME = "BAR_CODE_DM_CODE_INFO";

    /** Properties of entity BarCodeDmCodeInfo; the ordinal is the column position. */
    public static class Properties {
        /**
         * Property ordinals count from 0 while statement parameters count from 1, so the property
         * with ordinal n is bound at parameter n + 1.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Barcode = new Property(1, String.class, "barcode", false, "BARCODE");
        public final static Property DmCode = new Property(2, String.class, "dmCode", false, "DM_CODE");
    }

    public BarCodeDmCodeInfoDao(DaoConfig config) {
        super(config);
    }

    public BarCodeDmCodeInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Neither text column is indexed or unique, so the same barcode can be stored in several
        // rows, and a lookup by barcode reads through the whole table.
        db.execSQL("CREATE TABLE " + constraint + "\"BAR_CODE_DM_CODE_INFO\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"BARCODE\" TEXT," + // 1: barcode
                "\"DM_CODE\" TEXT);"); // 2: dmCode
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BAR_CODE_DM_CODE_INFO\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, BarCodeDmCodeInfo entity) {
        // The statement is reused from row to row, so clearing first makes each field that is null
        // in this entity go in as SQL NULL, not as a value left over from the previous entity.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves parameter 1 as NULL, so SQLite picks the key itself; with AUTOINCREMENT
        // and ids up to 5 ever used, the new row gets 6.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String barcode = entity.getBarcode();
        if (barcode != null) {
            stmt.bindString(2, barcode);
        }

        String dmCode = entity.getDmCode();
        if (dmCode != null) {
            stmt.bindString(3, dmCode);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, BarCodeDmCodeInfo entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String barcode = entity.getBarcode();
        if (barcode != null) {
            stmt.bindString(2, barcode);
        }

        String dmCode = entity.getDmCode();
        if (dmCode != null) {
            stmt.bindString(3, dmCode);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset is the cursor column where this entity's columns begin, so with offset 3 the
        // id comes from column 3 and dmCode from column 5.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public BarCodeDmCodeInfo readEntity(Cursor cursor, int offset) {
        return new BarCodeDmCodeInfo(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // barcode
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // dmCode
        );
    }

    @Override
    public void readEntity(Cursor cursor, BarCodeDmCodeInfo entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setBarcode(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDmCode(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    protected final Long updateKeyAfterInsert(BarCodeDmCodeInfo entity, long rowId) {
        // The row id returned by the insert equals the _id value in a table whose key is INTEGER
        // PRIMARY KEY, so the object now carries its own key for later updates or deletes.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(BarCodeDmCodeInfo entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(BarCodeDmCodeInfo entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
