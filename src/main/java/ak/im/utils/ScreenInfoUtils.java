package ak.im.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/** Screen metrics, and undoing the app's density adaptation for one screen. */
public class ScreenInfoUtils {
    public static String getScreenInfo(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return "screen " + dm.widthPixels + "x" + dm.heightPixels + ", density " + dm.density
                + ", dpi " + dm.densityDpi + ", scaledDensity " + dm.scaledDensity;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** Gives the activity the system's own density again (used before system dialogs and camera views). */
    public static void cancelAutoSize(Activity activity) {
        DisplayMetrics system = Resources.getSystem().getDisplayMetrics();
        DisplayMetrics own = activity.getResources().getDisplayMetrics();
        own.density = system.density;
        own.densityDpi = system.densityDpi;
        own.scaledDensity = system.scaledDensity;
    }
}
