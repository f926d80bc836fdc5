// Stands in for Xiaomi MiPush's MiPushClient (MiPush SDK, not in any public registry). Without the
// Xiaomi push service no MiPush notification is ever shown, so there is none to clear.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.util.Log;

public class MiPushClient {
    public static void clearNotification(Context context) {
        Log.i("MiPushClient", "no MiPush notifications of " + context.getPackageName() + " to clear");
    }
}
