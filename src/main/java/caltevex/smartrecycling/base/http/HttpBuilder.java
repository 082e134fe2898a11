package caltevex.smartrecycling.base.http;

import com.torlarex.domain.constants.BackendRuntime;

import java.util.concurrent.TimeUnit;

import io.reactivex.functions.Function;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/** Base of the backend clients: Retrofit on the backend address, and the reply unwrapping. */
public class HttpBuilder {

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();

    protected HttpBuilder() {
    }

    /** Retrofit on {@link BackendRuntime#BASE_URL}; calls with a full {@code @Url} go there instead. */
    protected Retrofit getRetrofit() {
        String base = BackendRuntime.BASE_URL;
        return new Retrofit.Builder()
                .baseUrl(base.endsWith("/") ? base : base + "/")
                .client(CLIENT)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    /** Unwraps a reply: its data, or an error carrying the server's message. */
    public static class HttpResultFunc<T> implements Function<HttpResult<T>, T> {
        @Override
        public T apply(HttpResult<T> result) {
            if (!result.isSuccess()) {
                throw new IllegalStateException(result.getMsg() == null ? "error code " + result.getCode() : result.getMsg());
            }
            if (result.getData() == null) {
                throw new IllegalStateException("the reply carried no data");
            }
            return result.getData();
        }
    }
}
