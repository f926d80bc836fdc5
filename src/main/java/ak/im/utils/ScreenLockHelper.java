/*
 * Lets an activity show and turn the screen on over the lock screen, and reverts those window
 * settings. Both calls do nothing unless the context is an Activity.
 */
package ak.im.utils;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.view.WindowManager;

/** Lets an incoming-call screen show over the lock screen, and undoes it. */
public class ScreenLockHelper {
    private final Context context;
    private final KeyguardManager keyguardManager;

    private ScreenLockHelper(Context context) {
        this.context = context;
        this.keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    }

    /**
     * Builds a new helper on every call, bound to the given context.
     */
    public static ScreenLockHelper getKeyguardManager(Context context) {
        return new ScreenLockHelper(context);
    }

    public void unlock() {
        if (!(context instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) context;
        activity.setShowWhenLocked(true);
        activity.setTurnScreenOn(true);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Asks to dismiss the keyguard only while it is locked; the user may still have to unlock.
        if (keyguardManager != null && keyguardManager.isKeyguardLocked()) {
            keyguardManager.requestDismissKeyguard(activity, null);
        }
    }

    public void lock() {
        if (!(context instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) context;
        // Reverts the three window settings from unlock(); the keyguard is not locked again.
        activity.setShowWhenLocked(false);
        activity.setTurnScreenOn(false);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
