// Stands in for Xiaomi MiPush's PushMessageReceiver (MiPush SDK, not in any public registry). The
// Xiaomi push service exists only on Xiaomi phones and is not here; what it would deliver comes as a
// broadcast to the app's receiver, which this stand-in hands to the callbacks a subclass overrides:
// extra "message_type" (1 pass-through message, 2 notification arrived, 3 notification clicked,
// 4 command result) with the MiPushMessage under "key_message" or the MiPushCommandMessage under
// "key_command".
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    private static final String TAG = "PushMessageReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        int type = intent.getIntExtra("message_type", 0);
        MiPushMessage message = (MiPushMessage) intent.getSerializableExtra("key_message");
        MiPushCommandMessage command = (MiPushCommandMessage) intent.getSerializableExtra("key_command");
        if (type == 4 && command != null) {
            onCommandResult(context, command);
        } else if (type == 1 && message != null) {
            onReceiveMessage(context, message);
        } else if (type == 2 && message != null) {
            onNotificationMessageArrived(context, message);
        } else if (type == 3 && message != null) {
            onNotificationMessageClicked(context, message);
        } else {
            Log.w(TAG, "not a push delivery, dropped " + intent);
        }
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
