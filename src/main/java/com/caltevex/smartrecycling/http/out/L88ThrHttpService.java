/*
 * Both calls take a full URL through @Url, so they bypass the Retrofit base address. The JWT goes
 * into the Authorization header exactly as given. The body is a prebuilt RequestBody whose content
 * type the caller chooses.
 */
package com.caltevex.smartrecycling.http.out;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import caltevex.smartrecycling.base.http.HttpResult;
import io.reactivex.Observable;
import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Url;

/** The third party's barcode endpoints, on the server the template names; signed with a JWT. */
public interface L88ThrHttpService {

    /**
     * The reply's data is parsed as a JsonObject.
     */
    @POST
    Observable<HttpResult<JsonObject>> getBarCodeList(@Url String url, @Header("Authorization") String jwt,
                                                      @Body RequestBody body);

    /**
     * The reply's data is a JsonElement, so any JSON shape is accepted.
     */
    @POST
    Observable<HttpResult<JsonElement>> uploadArticle(@Url String url, @Header("Authorization") String jwt,
                                                      @Body RequestBody body);
}
