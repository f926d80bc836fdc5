package ak.im.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ak.application.AKApplication;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.utils.EventBusHelper;
import ak.im.utils.Log;
import events.LoginCheckEvent;

/**
 * The keep-alive alarm: while logged in, a live connection is pinged, and a lost one leads to a
 * login check.
 */
public class KeepLiveReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!AKApplication.isAppHadLogin()) {
            return;
        }
        XMPPConnectionManager manager = XMPPConnectionManager.Companion.getInstance();
        if (manager.isEffective()) {
            manager.forceStartPing();
        } else {
            Log.i("KeepLiveReceiver", "connection lost, check login");
            EventBusHelper.sendEvent(new LoginCheckEvent("keep-alive"));
        }
    }
}
