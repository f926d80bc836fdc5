/*
 * Clears the launcher icon's unread badge by broadcasting a count-update intent with a zero count,
 * this app's package name and its launcher activity's class name. A single instance is created on
 * first request through a nested holder class.
 */
package ak.im.sdk.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import ak.im.utils.Log;

/**
 * 桌面角标管理: clears the unread count shown on the launcher icon.
 */
public class BadgeManager {
    private static final String TAG = "BadgeManager";

    /**
     * Holder is only loaded when getSingleton first runs, so the instance is built once and only
     * on first use.
     */
    private static final class Holder {
        private static final BadgeManager INSTANCE = new BadgeManager();
    }

    public static BadgeManager getSingleton() {
        return Holder.INSTANCE;
    }

    private BadgeManager() {
    }

    /**
     * Sends the launcher badge broadcast with a count of 0 for this app's launcher activity.
     */
    public void clearBadge(Context context) {
        if (context == null) {
            Log.w(TAG, "context is null, cannot clear badge");
            return;
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // With no launch intent or no component, the class-name extra is sent as an empty string
        // instead of null.
        ComponentName component = launch == null ? null : launch.getComponent();
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", 0);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", component == null ? "" : component.getClassName());
        context.sendBroadcast(intent);
        Log.i(TAG, "badge cleared");
    }
}
