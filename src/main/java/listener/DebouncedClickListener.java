package listener;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;

import ak.im.utils.Log;

/**
 * A click listener that lets a subclass ignore clicks following the previous accepted one too
 * closely: {@link #onClick(View)} calls {@link #isIgnoreClick()} first.
 */
public abstract class DebouncedClickListener implements View.OnClickListener {
    private static final long MIN_INTERVAL_MS = 500L;

    private final Context context;
    private long lastClickTime;

    public DebouncedClickListener(Context context) {
        this.context = context;
    }

    /** True when this click comes within the interval of the last accepted one (it is then not counted). */
    public boolean isIgnoreClick() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < MIN_INTERVAL_MS) {
            Log.d("DebouncedClickListener", "click ignored in " + context);
            return true;
        }
        lastClickTime = now;
        return false;
    }

    @Override
    public abstract void onClick(View v);
}
