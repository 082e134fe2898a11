package caltevex.smartrecycling.base.common;

import java.io.File;

/**
 * The app's storage layout below the machine folder. The fields are reassigned by
 * {@link #useAppDir}, so they are not constants.
 */
public final class StoragePaths {

    /** Root of a removable TF card, or null when none is mounted. */
    public static volatile String TF_CARD_DIR = findTfCard();

    public static volatile String BASE_CACHE_DIR;
    public static volatile String AI_AUTO_TESTS;
    public static volatile String AI_BARCODE_TESTS;
    /** The log folder; its {@code archive} holds the finished log files. */
    public static volatile String LOGBACK;
    public static volatile String TRANSACTION_VIDEO;
    /** Files: the cached login reply, template and print config. */
    public static volatile String CLIENT_DEVICE_INFO;
    public static volatile String SERVER_CONFIG;
    public static volatile String PRINT_TICKET_CONFIG;
    /** A file: the cached advertising list. */
    public static volatile String AD_CACHE_DIR;
    /** Folders of the downloaded advertising media, without a trailing slash. */
    public static volatile String AD_IMAGE_DIR;
    public static volatile String VIDEO_CACHE_DIR;

    static {
        useAppDir(System.getProperty("java.io.tmpdir") + "/L88");
    }

    private StoragePaths() {
    }

    /** Places every path below {@code appDir}. */
    public static void useAppDir(String appDir) {
        BASE_CACHE_DIR = appDir;
        AI_AUTO_TESTS = appDir + "/logger/ai-testcases";
        AI_BARCODE_TESTS = appDir + "/logger/ai-barcodetestcases";
        LOGBACK = appDir + "/logger/logback";
        TRANSACTION_VIDEO = appDir + "/transaction_video";
        CLIENT_DEVICE_INFO = appDir + "/config/client_device_info.json";
        SERVER_CONFIG = appDir + "/config/server_config.json";
        PRINT_TICKET_CONFIG = appDir + "/config/print_ticket_config.json";
        AD_CACHE_DIR = appDir + "/advert/ad_list.json";
        AD_IMAGE_DIR = appDir + "/advert/image";
        VIDEO_CACHE_DIR = appDir + "/advert/video";
    }

    /** The app's folder on the TF card; never null while {@link #TF_CARD_DIR} is set. */
    public static String getTfMirrorRoot() {
        String card = TF_CARD_DIR;
        return card == null ? null : card + "/" + new File(BASE_CACHE_DIR).getName();
    }

    /** The first mounted volume under /storage other than the internal one. */
    private static String findTfCard() {
        File[] volumes = new File("/storage").listFiles();
        if (volumes == null) return null;
        for (File v : volumes) {
            if (v.isDirectory() && !v.getName().equals("emulated") && !v.getName().equals("self")) {
                return v.getAbsolutePath();
            }
        }
        return null;
    }
}
