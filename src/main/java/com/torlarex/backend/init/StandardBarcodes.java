/*
 * Asks the backend for its article list and tells it which list version the machine holds,
 * blocking the calling thread until each answer arrives.
 */
package com.torlarex.backend.init;

import com.caltevex.smartrecycling.entity.BarcodeEntity;
import com.caltevex.smartrecycling.http.L88HttpService;
import com.google.gson.JsonElement;
import com.torlarex.domain.session.UserSession;

import caltevex.smartrecycling.base.http.HttpBuilder;
import caltevex.smartrecycling.base.http.HttpResult;

/** The backend's article list. Blocking. */
public final class StandardBarcodes extends HttpBuilder {

    private final L88HttpService service = getRetrofit().create(L88HttpService.class);

    /** The backend's list when it is newer than {@code currentVersion}, else null. */
    public BarcodeEntity fetchIfNewer(String currentVersion) {
        BarcodeEntity list;
        try {
            // A null version goes out as "0.0", so a machine with no list installed still gets
            // one.
            list = service.getBarcodeList(UserSession.DEVICE_TOKEN, currentVersion == null ? "0.0" : currentVersion)
                    .map(new HttpResultFunc<>())
                    .blockingFirst();
        } catch (Throwable t) {
            // Any failure of the request or its wait becomes one exception type, with the cause
            // kept.
            throw new IllegalStateException("barcode list not available: " + MachineLogin.reason(t), t);
        }
        // If the current version is "1.2" and the backend answers "1.2", this gives null. An empty
        // list also gives null, even under a new version.
        boolean nothingNewer = list.getList() == null || list.getList().isEmpty()
                || (list.getVersion() != null && list.getVersion().equals(currentVersion));
        return nothingNewer ? null : list;
    }

    /** Tells the backend which version the machine now holds. */
    public void reportVersion(String version) {
        HttpResult<JsonElement> reply = service.reportBarcodeVersion(UserSession.DEVICE_TOKEN, version).blockingFirst();
        // Only a refused reply is turned into an exception here; a failed request throws out of
        // blockingFirst.
        if (!reply.isSuccess()) throw new IllegalStateException("version report refused: " + reply.getMsg());
    }
}
