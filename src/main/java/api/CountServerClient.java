/*
 * Builds Retrofit clients for the statistics server, which posts form-encoded statistics and
 * uploads discovery errors as a raw body. The constructor normalizes the base URL and then fixes
 * AKAPI once, with 120-second timeouts when longTimeout is set and 30 otherwise. getAKAPI(int)
 * builds another client with a chosen timeout. When the base URL does not parse, a dynamic proxy
 * is returned instead, and each API method then yields a failing observable, so callers' error
 * handlers run.
 */
package api;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import ak.im.module.BaseReturn;
import ak.im.sdk.manager.AccountManager;
import ak.im.utils.HttpURLTools;
import io.reactivex.Observable;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/** The statistics (count) server. */
public class CountServerClient {
    /** What the count server offers. */
    public interface AKAPI {
        @FormUrlEncoded
        @POST("statistics")
        Observable<BaseReturn> postStatistics(@FieldMap HashMap<String, String> fields);

        @POST("discover_error")
        Observable<ResponseBody> upLoadDiscoverError(@Body RequestBody body);
    }

    private final String baseUrl;
    private final boolean withAccessToken;
    private final boolean longTimeout;

    /** baseUrl: the count server URL; withAccessToken: send the login token; longTimeout: 2 min reads. */
    public CountServerClient(String baseUrl, boolean withAccessToken, boolean longTimeout) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        this.withAccessToken = withAccessToken;
        this.longTimeout = longTimeout;
        // AKAPI is assigned last because getAKAPI reads baseUrl and the flags set above.
        this.AKAPI = getAKAPI();
    }

    /** The API with the constructor's timeouts (Kotlin callers read it as a property). */
    public final CountServerClient.AKAPI AKAPI;

    public AKAPI getAKAPI() {
        return getAKAPI(longTimeout ? 120 : 30);
    }

    public AKAPI getAKAPI(int timeoutSeconds) {
        if (HttpUrl.parse(baseUrl) == null) {
            // no server chosen yet, so no count server: each call fails through its observable
            return (AKAPI) Proxy.newProxyInstance(AKAPI.class.getClassLoader(), new Class<?>[]{AKAPI.class},
                    (proxy, method, args) -> Observable.error(new IllegalStateException("no count server")));
        }
        // The token is sent only when withAccessToken is set, and the explicit read and connect
        // timeouts are applied after the shared builder's own settings, so they win.
        OkHttpClient client = HttpURLTools.getOkHttpClientBuilder(baseUrl,
                        withAccessToken ? AccountManager.getInstance().getAccessToken() : null, longTimeout)
                .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .build();
        return new Retrofit.Builder().baseUrl(baseUrl).client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build().create(CountServerClient.AKAPI.class);
    }
}
