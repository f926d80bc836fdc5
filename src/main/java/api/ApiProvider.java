/*
 * Builds a new Retrofit WealedgerAPI on each call, aimed at the chosen server's app host, with the
 * current access token on its OkHttp client and RxJava2 and Gson adapters.
 */
package api;

import ak.im.module.Server;
import ak.im.sdk.manager.AccountManager;
import ak.im.utils.HttpURLTools;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/** Retrofit services of the current enterprise's app server. */
public class ApiProvider {
    public static WealedgerAPI getWealedgerAPI() {
        Server server = AccountManager.getInstance().getServer();
        // Before an enterprise server is chosen there is no base URL, so the call fails at once.
        if (server == null) {
            throw new IllegalStateException("no enterprise server chosen");
        }
        String base = server.getSvrUrltype() + server.getAppSrvHost() + ":" + server.getAppSrvPort() + "/";
        return new Retrofit.Builder().baseUrl(base)
                .client(HttpURLTools.getOkHttpClientBuilder(base, AccountManager.getInstance().getAccessToken(), false).build())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build().create(WealedgerAPI.class);
    }
}
