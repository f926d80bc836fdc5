// Stands in for Xiaomi MiPush's PushMessageReceiver (MiPush SDK, not in any public registry). The
// Xiaomi push service exists only on Xiaomi phones, so no push ever reaches this receiver here: a
// broadcast is logged and dropped, and the callbacks below are the hooks a subclass overrides.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    private static final String TAG = "PushMessageReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.w(TAG, "no Xiaomi push service here, dropped " + intent);
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
        Log.i(TAG, "command result " + message.getCommand() + ": " + message.getResultCode());
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        Log.i(TAG, "notification arrived: " + message);
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        Log.i(TAG, "notification clicked: " + message);
    }

    public void onReceiveMessage(Context context, MiPushMessage message) {
        Log.i(TAG, "pass-through message: " + message);
    }
}
