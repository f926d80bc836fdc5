package l;

import android.os.SystemClock;
import android.view.View;

/** A click listener that ignores a second click within a second of the first. */
public abstract class DlpSendView implements View.OnClickListener {
    private static final long MIN_INTERVAL_MS = 1000;
    private long lastClick = -MIN_INTERVAL_MS;

    public abstract void onNoDoubleClick(View v);

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClick < MIN_INTERVAL_MS) return;
        lastClick = now;
        onNoDoubleClick(v);
    }
}
