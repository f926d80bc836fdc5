package ak.im.utils;

import android.os.SystemClock;

/**
 * Keeps the server's clock: once a server time is given, "now" is that time plus the elapsed
 * time since, so changing the device clock does not move it.
 */
public class InternetTimeManager {
    private static final InternetTimeManager INSTANCE = new InternetTimeManager();

    private volatile long internetTime;
    private volatile long elapsedAtInit;
    private volatile boolean initialized;

    public static InternetTimeManager getInstance() {
        return INSTANCE;
    }

    public synchronized void initInternetTime(long time) {
        internetTime = time;
        elapsedAtInit = SystemClock.elapsedRealtime();
        initialized = true;
        Log.i("InternetTimeManager", "server time " + time + ", device time " + System.currentTimeMillis());
    }

    public boolean isInternetTimeRight() {
        return initialized;
    }

    public long getRightTime() {
        if (!initialized) {
            return System.currentTimeMillis();
        }
        return internetTime + (SystemClock.elapsedRealtime() - elapsedAtInit);
    }
}
