package api;

import java.util.Map;

import app.redpacket.ApiError;
import app.redpacket.CheckRedPocketResponse;
import app.redpacket.ThemeListResponse;
import io.reactivex.Observable;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

/** The wallet ("wealedger") of red packets on the app server. */
public interface WealedgerAPI {
    /** Checks an amount and count before paying; the answer carries the transaction id. */
    @FormUrlEncoded
    @POST("wallet/pocket/check")
    Observable<CheckRedPocketResponse> checkRedPocket(@Field("total") String total, @Field("num") String num);

    @GET("wallet/pocket/themes")
    Observable<ThemeListResponse> getPocketTheme();

    /** Pays the red packet (total, num, type, theme, title, transid, ...); data = its wallet id. */
    @FormUrlEncoded
    @POST("wallet/pocket/send")
    Observable<ApiError> sendPocket(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("wallet/pocket/receive")
    Observable<BaseResponse> pocketReceive(@Field("walletid") String walletId);
}
