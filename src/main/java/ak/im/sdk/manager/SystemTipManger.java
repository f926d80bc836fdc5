/*
 * Asks the server for its current anti-fraud warning off the main thread and posts it as a
 * SystemFraudTipEvent when there is one. The query runs on the io scheduler, a reply goes to
 * postTip, which filters and converts it, and any error is only logged.
 */
package ak.im.sdk.manager;

import com.asim.protobuf.Akeychat;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.jivesoftware.smack.packet.IQ;

import ak.im.module.SystemFraudTipData;
import ak.im.utils.EventBusHelper;
import ak.im.utils.Log;
import events.SystemFraudTipEvent;
import iq.ManagerIQ;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

/**
 * 系统提示管理: system notices the server shows to every user.
 */
public class SystemTipManger {
    private static final String TAG = "SystemTipManger";

    /**
     * Asks the server for its current anti-fraud warning.
     */
    public static class SystemTipQuery {
        private static final SystemTipQuery INSTANCE = new SystemTipQuery();

        public static SystemTipQuery getInstance() {
            return INSTANCE;
        }

        private SystemTipQuery() {
        }

        /**
         * Queries in the background; a warning (time > 0) is posted as SystemFraudTipEvent.
         */
        public void querySystemFraudTip() {
            // fromCallable defers the blocking query until subscription; query and parse errors
            // reach the error consumer, which only logs them.
            Observable.fromCallable(() -> Akeychat.SystemFraudTipResponse.parseFrom(
                            ManagerIQ.query("systemtip.fraud", IQ.Type.get, null)))
                    .subscribeOn(Schedulers.io())
                    .subscribe(SystemTipQuery::postTip, e -> Log.w(TAG, "query fraud tip failed:" + e.getMessage()));
        }

        private static void postTip(Akeychat.SystemFraudTipResponse response) {
            // A nonzero return code or a time of 0 or less means no warning, so no event is
            // posted.
            if (response.getResult().getReturnCode() != 0 || response.getTime() <= 0) {
                Log.i(TAG, "no fraud tip:" + response.getResult().getDescription());
                return;
            }
            // The reply's fields are copied into JSON so Gson can fill SystemFraudTipData from the
            // properties time, url and title.
            JsonObject json = new JsonObject();
            json.addProperty("time", response.getTime());
            json.addProperty("url", response.getUrl());
            json.addProperty("title", response.getTitle());
            SystemFraudTipData data = new Gson().fromJson(json, SystemFraudTipData.class);
            EventBusHelper.sendEvent(new SystemFraudTipEvent(data));
        }
    }
}
