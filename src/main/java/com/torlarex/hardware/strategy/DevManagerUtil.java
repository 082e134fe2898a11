package com.torlarex.hardware.strategy;

import ZtlApi.ZtlManager;

/** Hands out the board manager bound by {@link DevContext#initDev}. */
public final class DevManagerUtil {

    private DevManagerUtil() {
    }

    public static ZtlManager getZtlManager() {
        ZtlManager manager = DevContext.ztlManager;
        if (manager == null) throw new IllegalStateException("device context not initialised");
        return manager;
    }
}
