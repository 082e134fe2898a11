/*
 * Downloads the voucher/print configuration with the device token and caches it as JSON at the
 * print-ticket storage path. It reads UserSession.DEVICE_TOKEN, which MachineLogin.login sets, so
 * login has to come first. The call blocks the calling thread. A failed request is rethrown as
 * IllegalStateException carrying the message picked by MachineLogin.reason.
 */
package com.torlarex.backend.init;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.caltevex.smartrecycling.http.L88HttpService;
import com.torlarex.domain.session.UserSession;

import caltevex.smartrecycling.base.common.StoragePaths;
import caltevex.smartrecycling.base.http.HttpBuilder;
import caltevex.smartrecycling.base.utils.FileUtil;

public final class MachineAssets extends HttpBuilder {

    private static final Gson GSON = new Gson();

    private final L88HttpService l88HttpService =
            getRetrofit().create(L88HttpService.class);

    /**
     * Fetches and caches the printer settings.
     *
     * @return "N settings".
     */
    public String fetchPrintConfig() {
        final JsonObject config;
        try {
            // blockingFirst waits on the calling thread for the first result, after HttpResultFunc
            // has mapped the response.
            config = l88HttpService.getVoucherConfig(UserSession.DEVICE_TOKEN)
                    .map(new HttpBuilder.HttpResultFunc<>())
                    .blockingFirst();
        } catch (Throwable e) {
            throw new IllegalStateException("print config not available: " + MachineLogin.reason(e), e);
        }
        if (config == null) {
            throw new IllegalStateException("print config empty");
        }
        // A failed write is only logged, so the fetch still succeeds without a cached copy.
        cache(StoragePaths.PRINT_TICKET_CONFIG, GSON.toJson(config));
        // Counts the top-level members of the JSON object, so a config with 3 keys returns "3
        // settings".
        return config.size() + " settings";
    }

    /**
     * Writes the JSON to the given file; a failed write is only logged.
     */
    private static void cache(String path, String json) {
        try {
            FileUtil.writeFileSdcardFile(path, json);
        } catch (Throwable e) {
            Log.w("MachineAssets", "[MachineAssets.cache] could not write " + path + ": " + e);
        }
    }
}
