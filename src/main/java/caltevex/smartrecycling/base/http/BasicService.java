/*
 * Retrofit calls for the backend's device login and advertising list, each wrapped in HttpResult.
 */
package caltevex.smartrecycling.base.http;

import com.google.gson.JsonArray;
import com.torlarex.data.entity.DeviceInfo;

import io.reactivex.Observable;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

/** The backend's device login and advertising. */
public interface BasicService {

    /**
     * Sends mac, sn, versionCode and versionName as form-encoded fields, and all four are strings.
     */
    @FormUrlEncoded
    @POST("app/device/login")
    Observable<HttpResult<DeviceInfo>> appLogin(@Field("mac") String mac, @Field("sn") String sn,
                                                @Field("versionCode") String versionCode,
                                                @Field("versionName") String versionName);

    /**
     * The login's token goes in the App-Device-Token header.
     */
    @GET("app/device/advert")
    Observable<HttpResult<JsonArray>> getDeviceAdvert(@Header("App-Device-Token") String token);
}
