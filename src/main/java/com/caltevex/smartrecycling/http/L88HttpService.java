/*
 * Retrofit calls on paths relative to the backend base URL, each returning an Observable of
 * HttpResult. The device token is sent in the App-Device-Token header. Config and barcode requests
 * send a version query that decides what comes back. reportBarcodeVersion posts a version as a
 * form field.
 */
package com.caltevex.smartrecycling.http;

import com.caltevex.smartrecycling.entity.BarcodeEntity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torlarex.data.entity.DevConfigEntity;

import caltevex.smartrecycling.base.http.HttpResult;
import io.reactivex.Observable;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/** The backend's machine endpoints; each takes the login's token. */
public interface L88HttpService {

    /** The template; version "0000" asks for the whole of it. */
    @GET("app/device/config")
    Observable<HttpResult<DevConfigEntity>> checkConfigVersion(@Header("App-Device-Token") String token,
                                                               @Query("version") String version);

    /**
     * The reply is a raw JsonObject, so callers read its fields themselves.
     */
    @GET("app/device/voucher/config")
    Observable<HttpResult<JsonObject>> getVoucherConfig(@Header("App-Device-Token") String token);

    /** The article list, when newer than {@code version}. */
    @GET("app/device/barcode")
    Observable<HttpResult<BarcodeEntity>> getBarcodeList(@Header("App-Device-Token") String token,
                                                         @Query("version") String version);

    @FormUrlEncoded
    @POST("app/device/barcode/version")
    Observable<HttpResult<JsonElement>> reportBarcodeVersion(@Header("App-Device-Token") String token,
                                                             @Field("version") String version);
}
