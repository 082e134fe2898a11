/*
 * Runs under Robolectric against the app's real database singletons and checks both storage paths
 * in one test. It checks that reopening the same database keeps the DAO session. It checks that a
 * delivery record round-trips through insert, the identity cache, clear() and a fresh read, with
 * default fields. It also checks that barcode articles are stored, looked up with surrounding
 * spaces, missing when unknown, and replaced when the same barcode is written again.
 */
package caltevex.smartrecycling.base.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import caltevex.smartrecycling.base.dao.DaoSession;
import caltevex.smartrecycling.base.dao.DeliveryRecordEntityDao;
import caltevex.smartrecycling.base.entity.BarCodeInfo;
import caltevex.smartrecycling.base.entity.DeliveryRecordEntity;

/**
 * Robolectric supplies the Android application that setDatabase is given.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * Builds a fully filled article; the weight range of 20 to 40, the fee of 0.25 and the
     * recognition type are read back below.
     */
    private static BarCodeInfo article(String barcode, String name) {
        BarCodeInfo a = new BarCodeInfo();
        a.setBarcode(barcode);
        a.setName(name);
        a.setMaterial("P");
        a.setWeightMin(20);
        a.setWeightMax(40);
        a.setDepositFee(0.25);
        a.setDMRecognitionType("EAN");
        return a;
    }

    @Test
    public void deliveryRecordsAndArticlesAreStoredAndReadBack() {
        // DemoApp opened the app's database already; a second open of the same file keeps it.
        DaoSession before = DatabaseUtil.getInstance().getDaoSession();
        // before is read first, so the assertSame below proves that this call keeps the session
        // rather than replacing it.
        DatabaseUtil.getInstance().setDatabase(RuntimeEnvironment.getApplication(), "L88-DEMO");
        DaoSession session = DatabaseUtil.getInstance().getDaoSession();
        assertSame(before, session);

        DeliveryRecordEntityDao records = session.getDeliveryRecordEntityDao();
        DeliveryRecordEntity record = new DeliveryRecordEntity();
        record.setOrder_id("20261217100000");
        // A fixed millisecond value, used only to check that the long field round-trips unchanged.
        record.setTime_mills(1_765_000_000_000L);
        record.setLoginType("card");
        record.setLoginValue("4711");
        long id = records.insert(record);
        DeliveryRecordEntity cached = records.load(id);
        // Two loads of one id return the same object, which shows the session's identity cache is
        // in play.
        assertSame(cached, records.load(id));

        // clear() empties the caches only: the row is read again into a new object.
        session.clear();
        // Because the cache is cleared, this load builds a new object from the row; the field
        // checks therefore test what was stored, not what was cached.
        DeliveryRecordEntity reread = records.load(id);
        assertNotSame(cached, reread);
        assertEquals("card", reread.getLoginType());
        assertEquals("4711", reread.getLoginValue());
        assertEquals(1_765_000_000_000L, reread.getTime_mills());
        // uploadStatus is never set on the record, so this pins 0 as the default for a new record.
        assertEquals(Integer.valueOf(0), reread.getUploadStatus());

        DataSourceOperator articles = DataSourceOperator.getInstance();
        articles.insertBarCodeInfoToDb(article("4000000000017", "Water 0.5 l"));
        // The spaces around the barcode must not stop the lookup, so the query is expected to trim
        // its argument.
        BarCodeInfo found = articles.queryBarCodeInfo(" 4000000000017 ");
        assertEquals("Water 0.5 l", found.getName());
        assertEquals(Integer.valueOf(40), found.getWeightMax());
        assertEquals(0.25, found.getDepositFee(), 0.0);
        assertEquals("EAN", found.getDMRecognitionType());
        assertNull(articles.queryBarCodeInfo("4000000000024"));

        // A second write of the same barcode replaces the row.
        articles.insertBarCodeInfoToDb(article("4000000000017", "Water 0.75 l"));
        // A row count of one, plus the new name, shows that the second write replaced the row
        // rather than adding a duplicate.
        assertEquals(1, session.getBarCodeInfoDao().count());
        assertEquals("Water 0.75 l", articles.queryBarCodeInfo("4000000000017").getName());
    }
}
