package caltevex.smartrecycling.base.utils;

import java.io.File;

import caltevex.smartrecycling.base.common.StoragePaths;

/** Free space of the partition that holds the app's storage. */
public final class SdcardUtil {

    private SdcardUtil() {
    }

    /** Free bytes where {@link StoragePaths#BASE_CACHE_DIR} lives, or -1 when it cannot be read. */
    public static long getAvailableInternalMemorySize() {
        File dir = new File(StoragePaths.BASE_CACHE_DIR);
        return dir.isDirectory() ? dir.getUsableSpace() : -1L;
    }
}
