package api;

import ak.im.module.PureLinkInfo;
import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.Query;

/** The app server reads a web page for a link preview (title, picture, description). */
public interface ParseUrlApi {
    @GET("app/parse_url")
    Observable<PureLinkInfo> getParseResult(@Query("url") String url);
}
