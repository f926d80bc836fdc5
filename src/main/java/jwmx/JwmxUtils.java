package jwmx;

import android.content.Context;
import android.content.Intent;

import ak.im.utils.Log;
import app.AppContextProvider;

/** Helpers for the companion "hiBoard" app. */
public final class JwmxUtils {
    private JwmxUtils() {
    }

    /** True when an installed app answers {@link JwmxConstants#ACTION_OPEN_JWMX}. */
    public static boolean hiBoardInstalled() {
        Context context = AppContextProvider.get();
        if (context == null) {
            return false;
        }
        boolean installed = !context.getPackageManager()
                .queryIntentActivities(new Intent(JwmxConstants.ACTION_OPEN_JWMX), 0).isEmpty();
        Log.d("JwmxUtils", "hiBoard installed: " + installed);
        return installed;
    }
}
