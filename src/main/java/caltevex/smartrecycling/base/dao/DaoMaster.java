/*
 * Ties the schema's fourteen DAOs together. The static methods create or drop every table in one
 * pass, and the constructor registers each DAO class so that its config lands in daoConfigMap.
 * newSession hands that map to a DaoSession bound to the same database. OpenHelper opens the
 * database file at SCHEMA_VERSION; it creates all tables on first open and rebuilds them when the
 * stored version is older. A new entity needs its DAO added to createAllTables, dropAllTables and
 * the constructor alike.
 */
package caltevex.smartrecycling.base.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of the schema: creates and drops the tables and registers every DAO, so that a
 * DaoSession finds a config for each of them.
 */
public class DaoMaster extends AbstractDaoMaster {

    /**
     * Raising this number makes OpenHelper run onUpgrade on each existing database, which removes
     * every stored row.
     */
    public static final int SCHEMA_VERSION = 1;

    /** Creates all tables of the schema. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        // With ifNotExists false, the first table that already exists throws, and the tables after
        // it in this list are not created.
        BarCodeDmCodeInfoDao.createTable(db, ifNotExists);
        BarCodeInfoDao.createTable(db, ifNotExists);
        CommonUserEntityDao.createTable(db, ifNotExists);
        ContainersDao.createTable(db, ifNotExists);
        DeliveryRecordEntityDao.createTable(db, ifNotExists);
        DmCodeVersionEntityDao.createTable(db, ifNotExists);
        MonitorImgEntityDao.createTable(db, ifNotExists);
        PocEntityDao.createTable(db, ifNotExists);
        RubbishPostEntityDao.createTable(db, ifNotExists);
        ThrTransactionArchiveEntityDao.createTable(db, ifNotExists);
        UploadRunningLogEntityDao.createTable(db, ifNotExists);
        UsedVoucherIdDao.createTable(db, ifNotExists);
        UserLoginStyleEntityDao.createTable(db, ifNotExists);
        WriteOffEntityDao.createTable(db, ifNotExists);
    }

    /** Drops all tables of the schema. */
    public static void dropAllTables(Database db, boolean ifExists) {
        // With ifExists true, a missing table is skipped, so the remaining tables are still
        // dropped.
        BarCodeDmCodeInfoDao.dropTable(db, ifExists);
        BarCodeInfoDao.dropTable(db, ifExists);
        CommonUserEntityDao.dropTable(db, ifExists);
        ContainersDao.dropTable(db, ifExists);
        DeliveryRecordEntityDao.dropTable(db, ifExists);
        DmCodeVersionEntityDao.dropTable(db, ifExists);
        MonitorImgEntityDao.dropTable(db, ifExists);
        PocEntityDao.dropTable(db, ifExists);
        RubbishPostEntityDao.dropTable(db, ifExists);
        ThrTransactionArchiveEntityDao.dropTable(db, ifExists);
        UploadRunningLogEntityDao.dropTable(db, ifExists);
        UsedVoucherIdDao.dropTable(db, ifExists);
        UserLoginStyleEntityDao.dropTable(db, ifExists);
        WriteOffEntityDao.dropTable(db, ifExists);
    }

    public DaoMaster(SQLiteDatabase db) {
        // The Android database is wrapped in greenDAO's StandardDatabase so that everything else
        // works against the Database interface.
        this(new StandardDatabase(db));
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // Each registration builds a DaoConfig for that DAO and stores it in daoConfigMap; a DAO
        // left out here has no config in any session made from this master.
        registerDaoClass(BarCodeDmCodeInfoDao.class);
        registerDaoClass(BarCodeInfoDao.class);
        registerDaoClass(CommonUserEntityDao.class);
        registerDaoClass(ContainersDao.class);
        registerDaoClass(DeliveryRecordEntityDao.class);
        registerDaoClass(DmCodeVersionEntityDao.class);
        registerDaoClass(MonitorImgEntityDao.class);
        registerDaoClass(PocEntityDao.class);
        registerDaoClass(RubbishPostEntityDao.class);
        registerDaoClass(ThrTransactionArchiveEntityDao.class);
        registerDaoClass(UploadRunningLogEntityDao.class);
        registerDaoClass(UsedVoucherIdDao.class);
        registerDaoClass(UserLoginStyleEntityDao.class);
        registerDaoClass(WriteOffEntityDao.class);
    }

    @Override
    public DaoSession newSession() {
        // Session scope keeps one object per loaded key for the session's life, so loading the
        // same row twice returns the same instance.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        // Callers can pick another scope here; IdentityScopeType.None, for example, skips that
        // cache and builds a new object on each load.
        return new DaoSession(db, type, daoConfigMap);
    }

    /** Opens the database file, creating the tables on first use. */
    public static class OpenHelper extends DatabaseOpenHelper {

        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // false is safe here because onCreate runs only for a database file that has no schema
            // yet.
            createAllTables(db, false);
        }

        /** A newer schema drops every table and creates it again; stored rows are lost. */
        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion
                    + " by dropping all tables");
            // Dropping with ifExists true keeps a table that is missing from the old database from
            // stopping the rebuild; onCreate then recreates every table empty.
            dropAllTables(db, true);
            onCreate(db);
        }
    }
}
