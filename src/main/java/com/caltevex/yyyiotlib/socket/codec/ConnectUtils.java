package com.caltevex.yyyiotlib.socket.codec;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers for the socket handlers.
 */
public final class ConnectUtils {

    private ConnectUtils() {
    }

    /** The current time as "yyyy-MM-dd HH:mm:ss". */
    public static String stringNowTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
