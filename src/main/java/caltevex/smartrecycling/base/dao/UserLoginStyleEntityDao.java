/*
 * Saves UserLoginStyleEntity objects, an id with a loginType string, in a two-column SQLite table
 * using greenDAO's AbstractDao. Statement binding and cursor reading both follow the order id,
 * loginType, so Properties ordinal n matches cursor offset + n and bind index n + 1. New rows get
 * their id from SQLite's AUTOINCREMENT key, which updateKeyAfterInsert copies back into the
 * object.
 */
package caltevex.smartrecycling.base.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import caltevex.smartrecycling.base.entity.UserLoginStyleEntity;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** DAO for table "USER_LOGIN_STYLE_ENTITY". */
public class UserLoginStyleEntityDao extends AbstractDao<UserLoginStyleEntity, Long> {

    public static final String TABLENAME = "USER_LOGIN_STYLE_ENTITY";

    /** Properties of entity UserLoginStyleEntity; the ordinal is the column position. */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Ordinal 1: read at offset + 1, bound at index 2.
         */
        public final static Property LoginType = new Property(1, String.class, "loginType", false, "LOGIN_TYPE");
    }

    public UserLoginStyleEntityDao(DaoConfig config) {
        super(config);
    }

    public UserLoginStyleEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // LOGIN_TYPE has no NOT NULL or UNIQUE constraint, so several rows, and null values, are
        // allowed.
        db.execSQL("CREATE TABLE " + constraint + "\"USER_LOGIN_STYLE_ENTITY\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"LOGIN_TYPE\" TEXT);"); // 1: loginType
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USER_LOGIN_STYLE_ENTITY\"";
        // With ifExists false the DROP fails if the table is absent.
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, UserLoginStyleEntity entity) {
        // Cleared so values bound for an earlier entity do not leak into parameters left unbound
        // for this one.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String loginType = entity.getLoginType();
        if (loginType != null) {
            // A null loginType stays unbound and is written as NULL.
            stmt.bindString(2, loginType);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, UserLoginStyleEntity entity) {
        // Identical binding for an Android SQLiteStatement; keep in step with the
        // DatabaseStatement overload.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String loginType = entity.getLoginType();
        if (loginType != null) {
            stmt.bindString(2, loginType);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the key at offset; if the entity's columns start at column 3, offset is 3 and the
        // key is column 3.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public UserLoginStyleEntity readEntity(Cursor cursor, int offset) {
        return new UserLoginStyleEntity(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // loginType
        );
    }

    @Override
    public void readEntity(Cursor cursor, UserLoginStyleEntity entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        // Fills the given instance in place from the same two positions.
        entity.setLoginType(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
    }

    @Override
    protected final Long updateKeyAfterInsert(UserLoginStyleEntity entity, long rowId) {
        // Stores the new row id in the object and returns it as its key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(UserLoginStyleEntity entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(UserLoginStyleEntity entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // true lets AbstractDao update rows of this table.
        return true;
    }

}
