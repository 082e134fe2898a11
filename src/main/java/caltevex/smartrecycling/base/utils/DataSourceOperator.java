package caltevex.smartrecycling.base.utils;

import java.util.List;

import caltevex.smartrecycling.base.dao.BarCodeInfoDao;
import caltevex.smartrecycling.base.entity.BarCodeInfo;

/**
 * Reads and writes the article list of the open database.
 */
public class DataSourceOperator {

    private static final DataSourceOperator INSTANCE = new DataSourceOperator();

    private DataSourceOperator() {
    }

    public static DataSourceOperator getInstance() {
        return INSTANCE;
    }

    /** The first article stored under this barcode, or null when none is. */
    public BarCodeInfo queryBarCodeInfo(String barcode) {
        List<BarCodeInfo> rows = dao().queryBuilder()
                .where(BarCodeInfoDao.Properties.Barcode.eq(barcode.trim()))
                .limit(1)
                .list();
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Stores the article, replacing the row that already holds its barcode. */
    public synchronized void insertBarCodeInfoToDb(BarCodeInfo info) {
        BarCodeInfo existing = queryBarCodeInfo(info.getBarcode());
        info.setId(existing == null ? null : existing.getId());
        dao().insertOrReplace(info);
    }

    private static BarCodeInfoDao dao() {
        return DatabaseUtil.getInstance().getDaoSession().getBarCodeInfoDao();
    }
}
