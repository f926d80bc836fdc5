/*
 * Sends a feedback entry to the OSS center host over HTTPS and reports the outcome on the feedback
 * activity. For each call, queryApplyInfo builds a new OkHttp client carrying the access token and
 * a Retrofit client on top of it. It fills in account details, sends the request on the io
 * scheduler and handles the reply on the main thread. A return code of 0 shows a success toast and
 * finishes the activity; any other code, or a failure, is passed to activity.clear.
 */
package feedback;

import ak.im.FeedBackActivity;
import ak.im.module.RestfulResult;
import ak.im.module.Server;
import ak.im.sdk.manager.AccountManager;
import ak.im.utils.HttpURLTools;

import observer.BaseObserver;

import okhttp3.OkHttpClient;


import retrofit2.Retrofit;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import ak.im.R;

public class FeedbackPresenter  {
    /**
     * The screen whose progress dialog, toasts and finish are driven by the callbacks.
     */
    private FeedBackActivity activity;

    public FeedbackPresenter(FeedBackActivity feedBackActivity) {
        this.activity = feedBackActivity;
    }


    public void queryApplyInfo(String date, String author) {
        StringBuilder sb = new StringBuilder("https://");
        sb.append(AccountManager.getInstance().getOssCenterHost());
        OkHttpClient client = HttpURLTools.getOkHttpClientBuilder(sb.toString(),
                AccountManager.getInstance().getAccessToken(), false).build();
        Retrofit restAPI = new Retrofit.Builder().baseUrl(sb.toString()).client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create()).addConverterFactory(GsonConverterFactory.create()).build();
        FeedbackApi api = restAPI.create(FeedbackApi.class);

        Server server = AccountManager.getInstance().getServer();
        String username = AccountManager.getInstance().getUsername();
        // A missing server or enterprise id, and a null username, are sent as empty strings rather
        // than null.
        String serverId = server == null || server.getEnterpriseId() == null ? null : server.getEnterpriseId();
        api.sendFeedBack(serverId == null ? "" : serverId, username != null ? username : ""
                , "Android", "enterprise","",
                AccountManager.getInstance().getResource(), date, author)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseObserver<RestfulResult>() {
            @Override
            public void onComplete() {
                activity.getIBaseActivity().dismissPGDialog();
            }


            @Override
            public void onError(Throwable e) {
                activity.clear(activity.getString(R.string.submit_failed));
                activity.getIBaseActivity().dismissPGDialog();
            }


            @Override
            public void onNext(RestfulResult restfulResult) {
                activity.getIBaseActivity().dismissPGDialog();
                // The dialog is dismissed before either branch; a non-zero code is treated as a
                // rejection, and its description goes to activity.clear.
                if (restfulResult.getReturnCode() != 0) {
                    activity.clear(restfulResult.getDescription());
                } else {
                    activity.getIBaseActivity().showToast(activity.getString(R.string.submit_success));
                    activity.finish();
                }
            }
        });
    }
}
