/*
 * Declares one Retrofit GET to app/get_auth_info that sends the enterprise id, XMPP server,
 * discovery URL and both versions as query parameters and emits a RestfulResult.
 */
package api;

import ak.im.module.RestfulResult;
import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.Query;

/** The vendor's authorization service (oss center): is this enterprise server licensed? */
public interface AuthInfoApi {
    @GET("app/get_auth_info")
    Observable<RestfulResult> getAuthInfo(@Query("enterprise_id") String enterpriseId,
                                          @Query("xmpp_server") String xmppServer,
                                          @Query("discovery_url") String discoveryUrl,
                                          @Query("android_version") String androidVersion,
                                          @Query("version") String version);
}
