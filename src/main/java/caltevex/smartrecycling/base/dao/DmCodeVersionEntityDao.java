/*
 * Maps DmCodeVersionEntity objects to a two-column SQLite table that holds a version string under
 * an auto-assigned id. Through greenDAO's AbstractDao, bindValues fills insert and update
 * statements, and readEntity builds or refreshes objects from cursor columns starting at an
 * offset. updateKeyAfterInsert writes the generated id back into the inserted object. Properties,
 * createTable and the bind and read indexes share one column order.
 */
package caltevex.smartrecycling.base.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import caltevex.smartrecycling.base.entity.DmCodeVersionEntity;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** DAO for table "DM_CODE_VERSION_ENTITY". */
public class DmCodeVersionEntityDao extends AbstractDao<DmCodeVersionEntity, Long> {

    public static final String TABLENAME = "DM_CODE_VERSION_ENTITY";

    /** Properties of entity DmCodeVersionEntity; the ordinal is the column position. */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * The version is TEXT, so ordering by it in SQL compares strings: "10" sorts before "9".
         */
        public final static Property Version = new Property(1, String.class, "version", false, "VERSION");
    }

    public DmCodeVersionEntityDao(DaoConfig config) {
        super(config);
    }

    public DmCodeVersionEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"DM_CODE_VERSION_ENTITY\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"VERSION\" TEXT);"); // 1: version
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists true, a missing table raises no error; DaoMaster.OpenHelper.onUpgrade
        // relies on this.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DM_CODE_VERSION_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DmCodeVersionEntity entity) {
        // The statement is reused, so clearing makes a null version go in as NULL, not the
        // previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves parameter 1 as NULL, and SQLite assigns a new AUTOINCREMENT key on
        // insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String version = entity.getVersion();
        if (version != null) {
            stmt.bindString(2, version);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DmCodeVersionEntity entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String version = entity.getVersion();
        if (version != null) {
            stmt.bindString(2, version);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public DmCodeVersionEntity readEntity(Cursor cursor, int offset) {
        // The columns are read from offset onward; with offset 5, the id is column 5 and the
        // version is column 6.
        return new DmCodeVersionEntity(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // version
        );
    }

    @Override
    public void readEntity(Cursor cursor, DmCodeVersionEntity entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setVersion(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
    }

    @Override
    protected final Long updateKeyAfterInsert(DmCodeVersionEntity entity, long rowId) {
        // The row id from the insert equals _id here, so the object holds its key for later
        // updates or deletes.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(DmCodeVersionEntity entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(DmCodeVersionEntity entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
