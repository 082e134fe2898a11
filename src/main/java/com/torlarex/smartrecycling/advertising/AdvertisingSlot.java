package com.torlarex.smartrecycling.advertising;

/** Where an advert plays: the banner on the main screen, or the idle screensaver. */
public enum AdvertisingSlot {
    BANNER("banner"), SCREEN("screen");

    private final String module;

    AdvertisingSlot(String module) {
        this.module = module;
    }

    /** True for the backend's module code of this slot. */
    public boolean matches(String module) {
        return this.module.equalsIgnoreCase(module);
    }
}
