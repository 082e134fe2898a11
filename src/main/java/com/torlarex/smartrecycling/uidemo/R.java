package com.torlarex.smartrecycling.uidemo;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131165341;
        public static int ic_launcher_foreground = 2131165342;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623977;
        public static int ic_launcher_round = 2131623978;
    }
}
