/*
 * Fetches the vendor's barcode list. It checks the server domain, posts a JSON body with the
 * serial number and current version to a fixed path under that domain with a signed token, and
 * blocks the calling thread for the first reply. The reply is parsed into a ThrBarcodeEntity.
 * Every failure, including a missing serial number or signing error, surfaces as an
 * IllegalStateException with a readable message.
 */
package com.torlarex.thirdparty.init;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.caltevex.smartrecycling.entity.ThrBarcodeEntity;
import com.caltevex.smartrecycling.http.out.JwtUtil;
import com.caltevex.smartrecycling.http.out.L88ThrHttpService;
import com.torlarex.data.entity.DevConfigEntity;
import com.torlarex.domain.session.DeviceIdentity;

import java.util.HashMap;
import java.util.Map;

import caltevex.smartrecycling.base.http.HttpBuilder;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * The vendor's barcode endpoint.
 *
 * <p>The request is signed with {@link JwtUtil} from the serial number.
 */
public final class ThirdPartyBarcodes extends HttpBuilder {

    /**
     * One Gson instance is shared by all fetches; Gson instances are thread-safe.
     */
    private static final Gson GSON = new Gson();
    /**
     * Each new instance builds its own service from HttpBuilder's Retrofit.
     */
    private final L88ThrHttpService service = getRetrofit().create(L88ThrHttpService.class);

    /**
     * Fetch the list as the vendor sends it.
     *
     * @param server the template's third-party server
     * @param currentVersion the version on the machine now, sent with the request
     */
    public ThrBarcodeEntity fetch(DevConfigEntity.ThirdPartyApiServer server, String currentVersion) {
        // A domain that is blank or only whitespace is rejected just like a null one.
        if (server == null || server.getServerDomain() == null || server.getServerDomain().trim().isEmpty()) {
            throw new IllegalStateException("no third-party server in the template");
        }
        String url = server.getServerDomain() + "/recycling/app/upgrade/barcode";

        Map<String, String> body = new HashMap<>();
        body.put("serialNumber", DeviceIdentity.DEVICE_CODE);
        // A missing version is sent as "0.0", so the backend always receives a version value.
        body.put("version", currentVersion == null ? "0.0" : currentVersion);

        MediaType json = MediaType.parse("application/json;charset=UTF-8");
        RequestBody requestBody = RequestBody.create(json, GSON.toJson(body));

        JsonObject reply;
        try {
            // token() runs inside this try, so its exceptions are wrapped by the catch below
            // together with network errors.
            reply = service.getBarCodeList(url, token(), requestBody)
                    .map(new HttpResultFunc<>())
                    .blockingFirst();
        } catch (Throwable t) {
            throw new IllegalStateException("third-party barcode list failed: " + describe(t), t);
        }
        if (reply == null) {
            throw new IllegalStateException("third-party backend returned nothing");
        }

        ThrBarcodeEntity entity = GSON.fromJson(reply, ThrBarcodeEntity.class);
        if (entity == null) {
            throw new IllegalStateException("third-party barcode list could not be read");
        }
        return entity;
    }

    /** A JWT carrying the serial number, signed with the device id. */
    private static String token() {
        // A null or empty serial number is rejected before any signing is attempted.
        if (DeviceIdentity.DEVICE_CODE == null || DeviceIdentity.DEVICE_CODE.isEmpty()) {
            throw new IllegalStateException("no serial number — the machine login has not run");
        }
        Map<String, Object> claims = new HashMap<>();
        claims.put("serialNumber", DeviceIdentity.DEVICE_CODE);
        try {
            // The key passed for signing is DeviceIdentity.YYY_DEVICE_ID.
            return JwtUtil.generateToken(claims, DeviceIdentity.YYY_DEVICE_ID);
        } catch (Throwable t) {
            throw new IllegalStateException("could not sign the third-party token: " + t, t);
        }
    }

    private static String describe(Throwable t) {
        Throwable cause = t;
        while (cause.getCause() != null && cause.getMessage() == null) cause = cause.getCause();
        String message = cause.getMessage();
        return message == null || message.trim().isEmpty() ? cause.getClass().getSimpleName() : message;
    }
}
