package feedback;

import ak.im.module.ThirdAppInfo;
import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.Query;

/** What the app server knows of a third-party app that shares into this one. */
public interface ThirdAppInfoApi {
    @GET("app/third_app_info")
    Observable<ThirdAppInfo> queryInfo(@Query("app_id") String id);
}
