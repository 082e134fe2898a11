/*
 * Maps BarCodeInfo records to a thirteen-column SQLite table. For each barcode it holds a name,
 * material, container type, minimum and maximum weight, length and height, a deposit fee and a DM
 * recognition type. Writes go through bindValues, which fills a prepared statement from the
 * object's getters. Reads go through readEntity, which either builds a new object or overwrites an
 * existing one from cursor columns starting at a given offset. An index on BARCODE, created
 * together with the table, serves barcode lookups. The column order in Properties, createTable,
 * both bindValues and both readEntity methods is one shared layout that must change as a whole.
 */
package caltevex.smartrecycling.base.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import caltevex.smartrecycling.base.entity.BarCodeInfo;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** DAO for table "BAR_CODE_INFO". */
public class BarCodeInfoDao extends AbstractDao<BarCodeInfo, Long> {

    public static final String TABLENAME = "BAR_CODE_INFO";

    /** Properties of entity BarCodeInfo; the ordinal is the column position. */
    public static class Properties {
        /**
         * Each Property records its column ordinal, Java type, field name, whether it is the key
         * and the SQL column name, and queries name columns through these constants.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Barcode = new Property(1, String.class, "barcode", false, "BARCODE");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Material = new Property(3, String.class, "material", false, "MATERIAL");
        public final static Property ContainerType = new Property(4, String.class, "containerType", false, "CONTAINER_TYPE");
        /**
         * The six size bounds are Integer rather than int, so a bound that is absent stays null in
         * the object and NULL in the row instead of turning into 0.
         */
        public final static Property WeightMin = new Property(5, Integer.class, "weightMin", false, "WEIGHT_MIN");
        public final static Property WeightMax = new Property(6, Integer.class, "weightMax", false, "WEIGHT_MAX");
        public final static Property LengthMin = new Property(7, Integer.class, "lengthMin", false, "LENGTH_MIN");
        public final static Property LengthMax = new Property(8, Integer.class, "lengthMax", false, "LENGTH_MAX");
        public final static Property HeightMin = new Property(9, Integer.class, "heightMin", false, "HEIGHT_MIN");
        public final static Property HeightMax = new Property(10, Integer.class, "heightMax", false, "HEIGHT_MAX");
        /**
         * The fee goes into a REAL column, so it is a binary floating-point value; for example,
         * 0.1 is kept as the nearest double, not exactly.
         */
        public final static Property DepositFee = new Property(11, Double.class, "depositFee", false, "DEPOSIT_FEE");
        /**
         * The column is named DMRECOGNITION_TYPE, with no underscore after DM, so SQL written by
         * hand must use that exact spelling.
         */
        public final static Property DMRecognitionType = new Property(12, String.class, "DMRecognitionType", false, "DMRECOGNITION_TYPE");
    }

    public BarCodeInfoDao(DaoConfig config) {
        super(config);
    }

    public BarCodeInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists false, CREATE TABLE throws if the table already exists. The index
        // statement below uses IF NOT EXISTS in either case, so an existing index never makes it
        // fail.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"BAR_CODE_INFO\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"BARCODE\" TEXT," + // 1: barcode
                "\"NAME\" TEXT," + // 2: name
                "\"MATERIAL\" TEXT," + // 3: material
                "\"CONTAINER_TYPE\" TEXT," + // 4: containerType
                "\"WEIGHT_MIN\" INTEGER," + // 5: weightMin
                "\"WEIGHT_MAX\" INTEGER," + // 6: weightMax
                "\"LENGTH_MIN\" INTEGER," + // 7: lengthMin
                "\"LENGTH_MAX\" INTEGER," + // 8: lengthMax
                "\"HEIGHT_MIN\" INTEGER," + // 9: heightMin
                "\"HEIGHT_MAX\" INTEGER," + // 10: heightMax
                "\"DEPOSIT_FEE\" REAL," + // 11: depositFee
                "\"DMRECOGNITION_TYPE\" TEXT);"); // 12: DMRecognitionType
        // The index is not UNIQUE, so several rows may share one barcode and a query by barcode
        // can return more than one row.
        db.execSQL("CREATE INDEX IF NOT EXISTS IDX_BAR_CODE_INFO_BARCODE ON \"BAR_CODE_INFO\"" +
                " (\"BARCODE\" ASC);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // In SQLite, dropping the table also removes IDX_BAR_CODE_INFO_BARCODE, so no separate
        // DROP INDEX is needed.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BAR_CODE_INFO\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, BarCodeInfo entity) {
        // Clearing matters because the statement is reused: any field that is null in this entity
        // must go in as NULL, not as the value bound for the previous row.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id leaves parameter 1 as NULL, so SQLite assigns the next AUTOINCREMENT key,
            // above any id the table has ever used.
            stmt.bindLong(1, id);
        }

        String barcode = entity.getBarcode();
        if (barcode != null) {
            stmt.bindString(2, barcode);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }

        String material = entity.getMaterial();
        if (material != null) {
            stmt.bindString(4, material);
        }

        String containerType = entity.getContainerType();
        if (containerType != null) {
            stmt.bindString(5, containerType);
        }

        Integer weightMin = entity.getWeightMin();
        if (weightMin != null) {
            // The Integer is widened and bound with bindLong; a weightMin of 250 is stored as the
            // INTEGER 250.
            stmt.bindLong(6, weightMin);
        }

        Integer weightMax = entity.getWeightMax();
        if (weightMax != null) {
            stmt.bindLong(7, weightMax);
        }

        Integer lengthMin = entity.getLengthMin();
        if (lengthMin != null) {
            stmt.bindLong(8, lengthMin);
        }

        Integer lengthMax = entity.getLengthMax();
        if (lengthMax != null) {
            stmt.bindLong(9, lengthMax);
        }

        Integer heightMin = entity.getHeightMin();
        if (heightMin != null) {
            stmt.bindLong(10, heightMin);
        }

        Integer heightMax = entity.getHeightMax();
        if (heightMax != null) {
            stmt.bindLong(11, heightMax);
        }

        Double depositFee = entity.getDepositFee();
        if (depositFee != null) {
            // A null fee leaves parameter 12 as NULL, which readEntity turns back into a null
            // Double rather than 0.0.
            stmt.bindDouble(12, depositFee);
        }

        String DMRecognitionType = entity.getDMRecognitionType();
        if (DMRecognitionType != null) {
            stmt.bindString(13, DMRecognitionType);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, BarCodeInfo entity) {
        // This method does the same work as the DatabaseStatement variant above, but on a raw
        // Android SQLiteStatement; the two must bind the same fields to the same parameters.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String barcode = entity.getBarcode();
        if (barcode != null) {
            stmt.bindString(2, barcode);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }

        String material = entity.getMaterial();
        if (material != null) {
            stmt.bindString(4, material);
        }

        String containerType = entity.getContainerType();
        if (containerType != null) {
            stmt.bindString(5, containerType);
        }

        Integer weightMin = entity.getWeightMin();
        if (weightMin != null) {
            stmt.bindLong(6, weightMin);
        }

        Integer weightMax = entity.getWeightMax();
        if (weightMax != null) {
            stmt.bindLong(7, weightMax);
        }

        Integer lengthMin = entity.getLengthMin();
        if (lengthMin != null) {
            stmt.bindLong(8, lengthMin);
        }

        Integer lengthMax = entity.getLengthMax();
        if (lengthMax != null) {
            stmt.bindLong(9, lengthMax);
        }

        Integer heightMin = entity.getHeightMin();
        if (heightMin != null) {
            stmt.bindLong(10, heightMin);
        }

        Integer heightMax = entity.getHeightMax();
        if (heightMax != null) {
            stmt.bindLong(11, heightMax);
        }

        Double depositFee = entity.getDepositFee();
        if (depositFee != null) {
            stmt.bindDouble(12, depositFee);
        }

        String DMRecognitionType = entity.getDMRecognitionType();
        if (DMRecognitionType != null) {
            stmt.bindString(13, DMRecognitionType);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public BarCodeInfo readEntity(Cursor cursor, int offset) {
        // The arguments follow the constructor's parameter order, which must match the column
        // order. Each isNull check keeps a NULL column as null instead of taking whatever getInt
        // or getDouble return for it.
        return new BarCodeInfo(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // barcode
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // material
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // containerType
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // weightMin
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // weightMax
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // lengthMin
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // lengthMax
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // heightMin
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // heightMax
            cursor.isNull(offset + 11) ? null : cursor.getDouble(offset + 11), // depositFee
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12) // DMRecognitionType
        );
    }

    @Override
    public void readEntity(Cursor cursor, BarCodeInfo entity, int offset) {
        // Every field of the given object is overwritten, so a field whose column is NULL becomes
        // null even if the object held a value before.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setBarcode(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMaterial(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setContainerType(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setWeightMin(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setWeightMax(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setLengthMin(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setLengthMax(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setHeightMin(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setHeightMax(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setDepositFee(cursor.isNull(offset + 11) ? null : cursor.getDouble(offset + 11));
        entity.setDMRecognitionType(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
    }

    @Override
    protected final Long updateKeyAfterInsert(BarCodeInfo entity, long rowId) {
        // The row id from the insert is copied into the object, so a later update or delete of
        // this same instance finds its row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(BarCodeInfo entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(BarCodeInfo entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
