/*
 * Maps DeliveryRecordEntity objects to rows of the DELIVERY_RECORD_ENTITY SQLite table for
 * greenDAO. Properties fixes each field's ordinal and column name, and createTable and dropTable
 * manage the schema in that same column order. The two bindValues methods copy an entity into a
 * statement's parameters, and the readEntity methods copy a cursor row back. Keys are the nullable
 * Long _id column, filled in from the row id after an insert. The ordinal in Properties, the
 * column position in createTable, the bind index minus one and the cursor offset must all stay in
 * step.
 */
package caltevex.smartrecycling.base.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import caltevex.smartrecycling.base.entity.DeliveryRecordEntity;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "DELIVERY_RECORD_ENTITY".
*/
public class DeliveryRecordEntityDao extends AbstractDao<DeliveryRecordEntity, Long> {

    /**
     * Unquoted table name; the SQL in this class writes the same name in double quotes.
     */
    public static final String TABLENAME = "DELIVERY_RECORD_ENTITY";

    /**
     * Properties of entity DeliveryRecordEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column ordinal used by the bind and read methods, the boolean
         * marks the primary key, and the last argument is the SQL column name. Id is the only
         * property flagged as the key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Order_id = new Property(1, String.class, "order_id", false, "ORDER_ID");
        public final static Property Delivery_content = new Property(2, String.class, "delivery_content", false, "DELIVERY_CONTENT");
        public final static Property User_token = new Property(3, String.class, "user_token", false, "USER_TOKEN");
        public final static Property Date_time = new Property(4, String.class, "date_time", false, "DATE_TIME");
        /**
         * Time_mills uses the primitive long type, so it is written and read without a null check.
         */
        public final static Property Time_mills = new Property(5, long.class, "time_mills", false, "TIME_MILLS");
        public final static Property LoginType = new Property(6, String.class, "loginType", false, "LOGIN_TYPE");
        public final static Property LoginValue = new Property(7, String.class, "loginValue", false, "LOGIN_VALUE");
        public final static Property UploadStatus = new Property(8, Integer.class, "uploadStatus", false, "UPLOAD_STATUS");
        public final static Property RvmDetail = new Property(9, String.class, "rvmDetail", false, "RVM_DETAIL");
        public final static Property ToPostService = new Property(10, Integer.class, "toPostService", false, "TO_POST_SERVICE");
    }


    public DeliveryRecordEntityDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The constructor DaoSession uses, which ties this DAO to the session's configuration copy.
     */
    public DeliveryRecordEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS, so running it on
        // an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT on _id makes SQLite hand out increasing ids that are not reused after a
        // deletion. Only TIME_MILLS and UPLOAD_STATUS are declared NOT NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"DELIVERY_RECORD_ENTITY\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"ORDER_ID\" TEXT," + // 1: order_id
                "\"DELIVERY_CONTENT\" TEXT," + // 2: delivery_content
                "\"USER_TOKEN\" TEXT," + // 3: user_token
                "\"DATE_TIME\" TEXT," + // 4: date_time
                "\"TIME_MILLS\" INTEGER NOT NULL ," + // 5: time_mills
                "\"LOGIN_TYPE\" TEXT," + // 6: loginType
                "\"LOGIN_VALUE\" TEXT," + // 7: loginValue
                "\"UPLOAD_STATUS\" INTEGER NOT NULL ," + // 8: uploadStatus
                "\"RVM_DETAIL\" TEXT," + // 9: rvmDetail
                "\"TO_POST_SERVICE\" INTEGER);"); // 10: toPostService
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists true, dropping a missing table succeeds silently; either way, all stored
        // delivery records are lost.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DELIVERY_RECORD_ENTITY\"";
        db.execSQL(sql);
    }

    /**
     * Parameter n receives the property with ordinal n-1; for example, order_id has ordinal 1 and
     * binds to index 2.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, DeliveryRecordEntity entity) {
        // Statements are reused, and a null field is simply not bound. Without this reset, a null
        // field would keep the previous entity's value instead of becoming NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves parameter 1 NULL, so on insert SQLite assigns the next key.
            stmt.bindLong(1, id);
        }
 
        String order_id = entity.getOrder_id();
        if (order_id != null) {
            stmt.bindString(2, order_id);
        }
 
        String delivery_content = entity.getDelivery_content();
        if (delivery_content != null) {
            stmt.bindString(3, delivery_content);
        }
 
        String user_token = entity.getUser_token();
        if (user_token != null) {
            stmt.bindString(4, user_token);
        }
 
        String date_time = entity.getDate_time();
        if (date_time != null) {
            stmt.bindString(5, date_time);
        }
        // Time_mills and uploadStatus are bound without a null check, matching their NOT NULL
        // columns.
        stmt.bindLong(6, entity.getTime_mills());
 
        String loginType = entity.getLoginType();
        if (loginType != null) {
            stmt.bindString(7, loginType);
        }
 
        String loginValue = entity.getLoginValue();
        if (loginValue != null) {
            stmt.bindString(8, loginValue);
        }
        stmt.bindLong(9, entity.getUploadStatus());
 
        String rvmDetail = entity.getRvmDetail();
        if (rvmDetail != null) {
            stmt.bindString(10, rvmDetail);
        }
 
        Integer toPostService = entity.getToPostService();
        if (toPostService != null) {
            stmt.bindLong(11, toPostService);
        }
    }

    /**
     * Same binding as the overload above, but for a raw Android SQLiteStatement; both overloads
     * must change together when a column changes.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, DeliveryRecordEntity entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String order_id = entity.getOrder_id();
        if (order_id != null) {
            stmt.bindString(2, order_id);
        }
 
        String delivery_content = entity.getDelivery_content();
        if (delivery_content != null) {
            stmt.bindString(3, delivery_content);
        }
 
        String user_token = entity.getUser_token();
        if (user_token != null) {
            stmt.bindString(4, user_token);
        }
 
        String date_time = entity.getDate_time();
        if (date_time != null) {
            stmt.bindString(5, date_time);
        }
        stmt.bindLong(6, entity.getTime_mills());
 
        String loginType = entity.getLoginType();
        if (loginType != null) {
            stmt.bindString(7, loginType);
        }
 
        String loginValue = entity.getLoginValue();
        if (loginValue != null) {
            stmt.bindString(8, loginValue);
        }
        stmt.bindLong(9, entity.getUploadStatus());
 
        String rvmDetail = entity.getRvmDetail();
        if (rvmDetail != null) {
            stmt.bindString(10, rvmDetail);
        }
 
        Integer toPostService = entity.getToPostService();
        if (toPostService != null) {
            stmt.bindLong(11, toPostService);
        }
    }

    /**
     * Reads the key from the first of this entity's columns. The offset lets the entity start
     * partway along a joined row.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DeliveryRecordEntity readEntity(Cursor cursor, int offset) {
        // Builds a new entity from columns offset to offset+10, in constructor order. With offset
        // 3, for example, order_id comes from cursor column 4 and toPostService from column 13.
        // Nullable columns are tested with isNull first, so SQL NULL becomes Java null rather than
        // 0.
        DeliveryRecordEntity entity = new DeliveryRecordEntity(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // order_id
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // delivery_content
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // user_token
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // date_time
            cursor.getLong(offset + 5), // time_mills
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // loginType
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // loginValue
            cursor.getInt(offset + 8), // uploadStatus
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // rvmDetail
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10) // toPostService
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DeliveryRecordEntity entity, int offset) {
        // Overwrites every field of an existing entity from the row, using the same column order
        // as the constructor, so a held instance can be reloaded in place.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setOrder_id(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDelivery_content(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUser_token(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDate_time(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setTime_mills(cursor.getLong(offset + 5));
        entity.setLoginType(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setLoginValue(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setUploadStatus(cursor.getInt(offset + 8));
        entity.setRvmDetail(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setToPostService(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(DeliveryRecordEntity entity, long rowId) {
        // Because _id is an INTEGER PRIMARY KEY, it is the SQLite row id, so copying rowId into
        // the entity keeps the entity and its row in agreement.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DeliveryRecordEntity entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(DeliveryRecordEntity entity) {
        // Unlike getKey, this dereferences entity directly and throws NullPointerException on
        // null. An entity has a key once its id is set, either by the caller or after an insert.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
