/*
 * Uploads one taught article to the template's third-party server and blocks for the answer. send
 * first requires a server domain and a device serial number, then merges the article with the
 * serial number and version and authorises the request with a token built from the serial number.
 * The reactive answer is mapped through HttpResultFunc and awaited with blockingFirst. Any failure
 * comes back as an IllegalStateException whose message carries the most useful cause.
 */
package com.torlarex.thirdparty.init;

import com.caltevex.smartrecycling.http.out.JwtUtil;
import com.caltevex.smartrecycling.http.out.L88ThrHttpService;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.torlarex.data.entity.DevConfigEntity;
import com.torlarex.domain.session.DeviceIdentity;

import java.util.HashMap;
import java.util.Map;

import caltevex.smartrecycling.base.http.HttpBuilder;
import okhttp3.MediaType;
import okhttp3.RequestBody;

/** Sends a taught article to the third party. Blocking; a refusal throws with the reason. */
public final class ThirdPartyArticleTeach extends HttpBuilder {

    private static final Gson GSON = new Gson();
    private final L88ThrHttpService service = getRetrofit().create(L88ThrHttpService.class);

    public JsonElement send(DevConfigEntity.ThirdPartyApiServer server, String currentVersion, Map<String, Object> article) {
        if (server == null || server.getServerDomain() == null || server.getServerDomain().trim().isEmpty()) {
            throw new IllegalStateException("no third-party server in the template");
        }
        if (DeviceIdentity.DEVICE_CODE == null || DeviceIdentity.DEVICE_CODE.isEmpty()) {
            throw new IllegalStateException("no serial number — the machine login has not run");
        }
        // The article is copied, so the caller's map is left unchanged; serialNumber and version
        // overwrite any keys of the same name in the article.
        Map<String, Object> body = new HashMap<>(article);
        body.put("serialNumber", DeviceIdentity.DEVICE_CODE);
        body.put("version", currentVersion == null ? "0.0" : currentVersion);
        Map<String, Object> claims = new HashMap<>();
        claims.put("serialNumber", DeviceIdentity.DEVICE_CODE);
        // The token's only claim is the serial number, and it is generated with the device id as
        // its second argument.
        String jwt = JwtUtil.generateToken(claims, DeviceIdentity.YYY_DEVICE_ID);
        RequestBody request = RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), GSON.toJson(body));
        try {
            // The endpoint path is appended to the configured domain as given, so a domain that
            // ends in a slash yields a double slash.
            return service.uploadArticle(server.getServerDomain() + "/recycling/app/upload/barcode", jwt, request)
                    .map(new HttpResultFunc<>())
                    .blockingFirst();
        } catch (Throwable t) {
            // Walks down the cause chain while the message is null and stops at the first
            // throwable that has a message, or at the root. For example, a wrapper without a
            // message around an exception whose message is "timeout" yields the reason "timeout".
            Throwable cause = t;
            while (cause.getCause() != null && cause.getMessage() == null) cause = cause.getCause();
            throw new IllegalStateException("the third party refused the article: " + cause.getMessage(), t);
        }
    }
}
