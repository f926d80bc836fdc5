package scanner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/** Closes the scanner after five minutes without a scan, so the camera is not kept on. */
public class InactivityTimer {
    private static final long INACTIVITY_MS = 5 * 60 * 1000L;
    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finish;

    public InactivityTimer(Activity activity) {
        this.activity = activity;
        this.finish = activity::finish;
        onActivity();
    }

    /** Something happened: the countdown starts again. */
    public void onActivity() {
        handler.removeCallbacks(finish);
        handler.postDelayed(finish, INACTIVITY_MS);
    }

    public void onResume() {
        onActivity();
    }

    public void onPause() {
        handler.removeCallbacks(finish);
    }

    public void shutdown() {
        handler.removeCallbacks(finish);
    }

    @Override
    public String toString() {
        return "InactivityTimer{" + activity.getLocalClassName() + "}";
    }
}
