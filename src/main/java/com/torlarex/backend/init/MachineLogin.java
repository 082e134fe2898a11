/*
 * Runs the machine's startup handshake. It checks the MAC, then logs in through BasicService with
 * it. It publishes the returned token and identity into static session fields and caches the
 * device info. Then it fetches the configuration template through L88HttpService with the new
 * token and caches that too. Both network calls block the caller, and every failure surfaces as
 * IllegalStateException with the message chosen by reason. The Result bundles the token, the
 * device code and the template's third-party server settings.
 */
package com.torlarex.backend.init;

import android.util.Log;

import com.google.gson.Gson;
import com.caltevex.smartrecycling.http.L88HttpService;
import com.torlarex.data.entity.DevConfigEntity;
import com.torlarex.data.entity.DeviceInfo;
import com.torlarex.domain.constants.BackendRuntime;
import com.torlarex.domain.session.DeviceIdentity;
import com.torlarex.domain.session.UserSession;

import caltevex.smartrecycling.base.common.StoragePaths;
import caltevex.smartrecycling.base.http.BasicService;
import caltevex.smartrecycling.base.http.HttpBuilder;
import caltevex.smartrecycling.base.utils.FileUtil;

/**
 * Logs the machine in to obtain its device token, then fetches the machine
 * template with that token.
 */
public final class MachineLogin extends HttpBuilder {

    /**
     * Passed as the second argument to checkConfigVersion when fetching the template.
     */
    private static final String FULL_CONFIG = "0000";
    private static final Gson GSON = new Gson();

    /** Login goes through {@code BasicService}, the template through {@code L88HttpService}. */
    private final BasicService basicService =
            getRetrofit().create(BasicService.class);
    private final L88HttpService l88HttpService =
            getRetrofit().create(L88HttpService.class);

    /**
     * @param macAddress the device identifier (MAC)
     * @return the token, the device code, and the fetched template
     * @throws IllegalStateException with the server's reason
     */
    public Result login(String macAddress, String firmwareVersionCode, String firmwareVersionName) {
        // A null, empty or whitespace-only MAC is rejected before any network call.
        if (macAddress == null || macAddress.trim().isEmpty()) {
            throw new IllegalStateException("no machine id — the control board has not reported yet");
        }

        final DeviceInfo info;
        try {
            // The MAC is passed as both of the first two arguments to appLogin.
            info = basicService.appLogin(macAddress, macAddress, firmwareVersionCode, firmwareVersionName)
                    .map(new HttpBuilder.HttpResultFunc<>())
                    .blockingFirst();
        } catch (Throwable e) {
            throw new IllegalStateException("login rejected: " + reason(e), e);
        }

        // A reply without a non-empty token counts as failure; at this point no session field has
        // been written yet.
        if (info == null || info.getAccessToken() == null || info.getAccessToken().isEmpty()) {
            throw new IllegalStateException("login returned no token — is this machine registered?");
        }


        // These static fields are set before the template fetch, so if that fetch fails the
        // session still keeps the new token and identity.
        UserSession.DEVICE_TOKEN = info.getAccessToken();
        DeviceIdentity.DEVICE_CODE = info.getDeviceCode();
        DeviceIdentity.YYY_DEVICE_ID = info.getDeviceId();
        DeviceIdentity.AGENT_ID = info.getAgentId();
        // A blank firmware name leaves the previously stored FIRMWARE_VERSION untouched.
        if (firmwareVersionName != null && !firmwareVersionName.trim().isEmpty()) {
            DeviceIdentity.FIRMWARE_VERSION = firmwareVersionName;
        }
        DeviceIdentity.MAC_ADDRESS = macAddress;
        cache(StoragePaths.CLIENT_DEVICE_INFO, GSON.toJson(info));

        final DevConfigEntity template;
        try {
            template = l88HttpService.checkConfigVersion(info.getAccessToken(), FULL_CONFIG)
                    .map(new HttpBuilder.HttpResultFunc<>())
                    .blockingFirst();
        } catch (Throwable e) {
            throw new IllegalStateException("logged in, but the template could not be fetched: " + reason(e), e);
        }
        // The template may be null here; Gson serialises null as the text "null", and that is what
        // gets cached.
        cache(StoragePaths.SERVER_CONFIG, GSON.toJson(template));

        final DevConfigEntity.ThirdPartyApiServer third =
                template == null ? null : template.getThirdPartyApiServer();
        final String thirdPartyUrl = third == null ? null : third.getServerDomain();
        // Enabled only when a third-party block exists and its status equals "y" ignoring case, so
        // "Y" gives true and "yes" or null gives false.
        final boolean thirdPartyEnabled = third != null && "y".equalsIgnoreCase(third.getThirdServerStatus());

        // A blank or whitespace-only server domain is reported as null, so callers need to check
        // only for null.
        return new Result(
                info.getAccessToken(),
                info.getDeviceCode(),
                isBlank(thirdPartyUrl) ? null : thirdPartyUrl, thirdPartyEnabled,
                template
        );
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * The configured backend base URL.
     */
    public static String standardUrl() {
        return BackendRuntime.BASE_URL;
    }

    /**
     * Writes the JSON to the given file; a failed write is only logged.
     */
    private static void cache(String path, String json) {
        try {
            FileUtil.writeFileSdcardFile(path, json);
        } catch (Throwable e) {
            Log.w("MachineLogin", "[MachineLogin.cache] could not write " + path + ": " + e);
        }
    }

    /**
     * Walks the cause chain for the first message actually present.
     */
    static String reason(Throwable e) {
        Throwable t = e;
        // Descends while the current throwable has no message and has a cause. For example, a
        // RuntimeException with no message wrapping an IOException("timeout") yields "timeout". If
        // no message is found, toString of the last throwable reached is used instead. This method
        // is package-private so MachineAssets can reuse it.
        while (t.getCause() != null && t.getMessage() == null) {
            t = t.getCause();
        }
        return t.getMessage() == null ? t.toString() : t.getMessage();
    }

    /**
     * Immutable holder for what login hands back to its caller.
     */
    public static final class Result {

        public final String deviceToken;

        public final String deviceCode;

        /** The third-party server domain, or {@code null} when none is set. */
        public final String thirdPartyUrl;

        public final boolean thirdPartyEnabled;

        /** The whole fetched template. */
        public final DevConfigEntity template;

        Result(String deviceToken, String deviceCode, String thirdPartyUrl,
               boolean thirdPartyEnabled, DevConfigEntity template) {
            this.deviceToken = deviceToken;
            this.deviceCode = deviceCode;
            this.thirdPartyUrl = thirdPartyUrl;
            this.thirdPartyEnabled = thirdPartyEnabled;
            this.template = template;
        }
    }
}
