package caltevex.smartrecycling.base.utils;

import android.content.Context;

import caltevex.smartrecycling.base.dao.DaoMaster;
import caltevex.smartrecycling.base.dao.DaoSession;

import org.greenrobot.greendao.database.Database;

/**
 * Holds the one open database of the process and its session.
 */
public class DatabaseUtil {

    private static final DatabaseUtil INSTANCE = new DatabaseUtil();

    private DaoMaster.OpenHelper helper;
    private String path;
    private volatile DaoSession daoSession;

    private DatabaseUtil() {
    }

    public static DatabaseUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Opens {@code name + ".db"}, creating its tables if they do not exist. A second call for the
     * same database file keeps the one already open; another file replaces it.
     */
    public synchronized void setDatabase(Context ctx, String name) {
        String path = ctx.getDatabasePath(name + ".db").getPath();
        if (daoSession != null && path.equals(this.path)) {
            return;
        }
        DaoMaster.OpenHelper opened = new DaoMaster.OpenHelper(ctx, name + ".db");
        Database db = opened.getWritableDb();
        daoSession = new DaoMaster(db).newSession();
        if (helper != null) {
            helper.close();
        }
        helper = opened;
        this.path = path;
    }

    /** The session of the open database; throws when setDatabase has not succeeded. */
    public DaoSession getDaoSession() {
        DaoSession session = daoSession;
        if (session == null) {
            throw new IllegalStateException("database not open");
        }
        return session;
    }
}
