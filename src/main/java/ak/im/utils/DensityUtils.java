/*
 * Rounds dp times display density to whole pixels, e.g. 10 dp at density 2.625: 26.25 + 0.5
 * truncates to 26.
 */
package ak.im.utils;

import android.content.Context;
import android.content.res.Resources;

/** dp to px. */
public class DensityUtils {
    public static int dip2px(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public static int dipToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
