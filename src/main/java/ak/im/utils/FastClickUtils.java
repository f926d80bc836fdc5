package ak.im.utils;

import android.os.SystemClock;

/** Drops a second click that follows the first within half a second. */
public class FastClickUtils {
    private static final long INTERVAL_MS = 500;
    private static long lastClickTime;

    public static synchronized boolean isFastDoubleClick() {
        long now = SystemClock.elapsedRealtime();
        boolean fast = now - lastClickTime < INTERVAL_MS;
        lastClickTime = now;
        return fast;
    }
}
