package com.torlarex.data.barcode;

import com.torlarex.data.log.DataLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import caltevex.smartrecycling.base.dao.DaoSession;
import caltevex.smartrecycling.base.entity.BarCodeInfo;
import caltevex.smartrecycling.base.entity.DmCodeVersionEntity;
import caltevex.smartrecycling.base.utils.DatabaseUtil;

/**
 * The machine's article list: a new list replaces the old one in one transaction, together with
 * its version, so the two never disagree.
 */
public final class BarcodeStore {

    /** The one row of the version table. */
    private static final long VERSION_ROW = 1L;

    private BarcodeStore() {
    }

    /** The installed list's version, or null when none is (or the database is not open). */
    public static String currentVersion() {
        try {
            DmCodeVersionEntity row = session().getDmCodeVersionEntityDao().load(VERSION_ROW);
            return row == null ? null : row.getVersion();
        } catch (RuntimeException e) {
            DataLog.get().w("[BarcodeStore.currentVersion] " + e.getMessage());
            return null;
        }
    }

    /** The number of articles, 0 when the database is not open. */
    public static long articleCount() {
        try {
            return session().getBarCodeInfoDao().count();
        } catch (RuntimeException e) {
            DataLog.get().w("[BarcodeStore.articleCount] " + e.getMessage());
            return 0;
        }
    }

    /**
     * Installs the list as version {@code version}. An empty list or the version already in place
     * changes nothing; blank codes are dropped and a repeated code keeps its last entry.
     */
    public static Outcome importList(String version, List<BarCodeInfo> list) {
        if (list == null || list.isEmpty() || (version != null && version.equals(currentVersion()))) {
            return unchanged();
        }
        Map<String, BarCodeInfo> byCode = new LinkedHashMap<>();
        for (BarCodeInfo article : list) {
            if (article == null || article.getBarcode() == null || article.getBarcode().trim().isEmpty()) continue;
            article.setId(null);
            article.setBarcode(article.getBarcode().trim());
            byCode.put(article.getBarcode(), article);
        }
        List<BarCodeInfo> articles = new ArrayList<>(byCode.values());
        DaoSession session = session();
        session.runInTx(() -> {
            session.getBarCodeInfoDao().deleteAll();
            session.getBarCodeInfoDao().insertInTx(articles);
            session.getDmCodeVersionEntityDao().insertOrReplace(new DmCodeVersionEntity(VERSION_ROW, version));
        });
        return new Outcome(true, version, articles.size());
    }

    public static Outcome unchanged() {
        return new Outcome(false, currentVersion(), articleCount());
    }

    private static DaoSession session() {
        return DatabaseUtil.getInstance().getDaoSession();
    }

    /** What an update did. */
    public static final class Outcome {
        public final boolean changed;
        public final String version;
        private final long articles;

        Outcome(boolean changed, String version, long articles) {
            this.changed = changed;
            this.version = version;
            this.articles = articles;
        }

        @Override
        public String toString() {
            return (changed ? articles + " articles, version " + version
                    : "unchanged, version " + version + ", " + articles + " articles");
        }
    }
}
