/*
 * Reads screen pixel sizes from the system display metrics, and the status bar height from the
 * platform's own dimension resource.
 */
package ak.im.utils;

import android.content.Context;
import android.content.res.Resources;

/** Screen and status bar sizes. */
public class ScreenUtil {
    public static int getStatusBarHeight(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        // A zero id means the platform resource is missing, so the height falls back to
        // DensityUtils.dipToPx for 24.
        return id > 0 ? res.getDimensionPixelSize(id) : DensityUtils.dipToPx(context, 24);
    }

    public static int screenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int screenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }
}
