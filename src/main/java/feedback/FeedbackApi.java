/*
 * Retrofit interface: sendFeedBack posts the eight fields as one form-encoded body to
 * app/feedback, resolved against the base URL of the Retrofit instance that creates it. Retrofit
 * leaves out a field whose value is null. The Observable sends the request when subscribed and
 * emits the parsed RestfulResult.
 */
package feedback;

import ak.im.module.RestfulResult;
import io.reactivex.Observable;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/** The vendor's feedback service (oss center). */
public interface FeedbackApi {
    @FormUrlEncoded
    @POST("app/feedback")
    Observable<RestfulResult> sendFeedBack(@Field("server_id") String serverId,
                                           @Field("username") String username,
                                           @Field("platform") String platform,
                                           @Field("product_type") String productType,
                                           @Field("contact") String contact,
                                           @Field("resource") String resource,
                                           @Field("content") String content,
                                           @Field("log_url") String logUrl);
}
