/*
 * Reports whether the build's display string contains "flyme" in any case; a null display counts
 * as empty.
 */
package ak.im.utils;

import android.os.Build;

/** System UI flavours. */
public class RomUtils {
    public static boolean isMeizuFlymeOS() {
        String display = Build.DISPLAY == null ? "" : Build.DISPLAY;
        return display.toLowerCase(java.util.Locale.US).contains("flyme");
    }
}
