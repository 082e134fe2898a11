/*
 * Gives the advertising code one replaceable log sink: Holder keeps a volatile instance that
 * writes to logcat under the "AdLog" tag until install swaps it, and get returns whichever is
 * current.
 */
package com.torlarex.smartrecycling.advertising;

import android.util.Log;

/** The advertising log sink; logcat until the app installs its own. */
public interface AdLog {
    void i(String message);

    void w(String message);

    final class Holder {
        private static volatile AdLog log = new AdLog() {
            @Override public void i(String m) { Log.i("AdLog", m); }
            @Override public void w(String m) { Log.w("AdLog", m); }
        };

        private Holder() {
        }

        /**
         * A null argument is stored as it is, and get then returns null.
         */
        public static void install(AdLog l) {
            log = l;
        }

        public static AdLog get() {
            return log;
        }
    }
}
