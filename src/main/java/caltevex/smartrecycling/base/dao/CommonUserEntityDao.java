/*
 * Maps CommonUserEntity objects to a three-column SQLite table that holds a user name and a user
 * token under an auto-assigned id, using greenDAO's AbstractDao. bindValues fills insert and
 * update statements, and readEntity builds or refreshes objects from cursor rows.
 * updateKeyAfterInsert stores the generated id in the object that was just inserted. The column
 * positions in Properties, createTable and every bind and read call must stay in step.
 */
package caltevex.smartrecycling.base.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import caltevex.smartrecycling.base.entity.CommonUserEntity;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** DAO for table "COMMON_USER_ENTITY". */
public class CommonUserEntityDao extends AbstractDao<CommonUserEntity, Long> {

    public static final String TABLENAME = "COMMON_USER_ENTITY";

    /** Properties of entity CommonUserEntity; the ordinal is the column position. */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property UserName = new Property(1, String.class, "userName", false, "USER_NAME");
        /**
         * The token is a TEXT column with no constraint, and a null token is stored as NULL.
         */
        public final static Property UserToken = new Property(2, String.class, "userToken", false, "USER_TOKEN");
    }

    public CommonUserEntityDao(DaoConfig config) {
        super(config);
    }

    public CommonUserEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists false, CREATE TABLE throws if the table exists.
        // DaoMaster.OpenHelper.onCreate passes false because it runs only on a database that has
        // no tables yet.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // USER_NAME has no UNIQUE constraint, so one user name can appear in several rows, each
        // with its own id.
        db.execSQL("CREATE TABLE " + constraint + "\"COMMON_USER_ENTITY\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"USER_NAME\" TEXT," + // 1: userName
                "\"USER_TOKEN\" TEXT);"); // 2: userToken
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"COMMON_USER_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, CommonUserEntity entity) {
        // The statement is reused from row to row; clearing makes each null field go in as NULL
        // rather than a value bound for an earlier entity.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves parameter 1 as NULL, so SQLite assigns a new AUTOINCREMENT key on
        // insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String userName = entity.getUserName();
        if (userName != null) {
            stmt.bindString(2, userName);
        }

        String userToken = entity.getUserToken();
        if (userToken != null) {
            stmt.bindString(3, userToken);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, CommonUserEntity entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String userName = entity.getUserName();
        if (userName != null) {
            stmt.bindString(2, userName);
        }

        String userToken = entity.getUserToken();
        if (userToken != null) {
            stmt.bindString(3, userToken);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset is where this entity's columns begin in the cursor, so with offset 4 the id
        // is column 4 and userToken is column 6.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public CommonUserEntity readEntity(Cursor cursor, int offset) {
        return new CommonUserEntity(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // userName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // userToken
        );
    }

    @Override
    public void readEntity(Cursor cursor, CommonUserEntity entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUserToken(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    protected final Long updateKeyAfterInsert(CommonUserEntity entity, long rowId) {
        // The row id returned by the insert equals _id for this INTEGER PRIMARY KEY table, so the
        // object can then be updated or deleted by key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(CommonUserEntity entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(CommonUserEntity entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
