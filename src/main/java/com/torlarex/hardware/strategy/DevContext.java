package com.torlarex.hardware.strategy;

import android.content.Context;

import ZtlApi.ZtlManager;

/** Binds the board maker's system manager once the process has a context. */
public final class DevContext {

    static volatile ZtlManager ztlManager;

    private DevContext() {
    }

    /** Throws when the board's manager cannot be bound; the manager stays unset then. */
    public static void initDev(Context ctx) {
        ZtlManager manager = ZtlManager.getInstance();
        manager.setContext(ctx.getApplicationContext());
        ztlManager = manager;
    }
}
