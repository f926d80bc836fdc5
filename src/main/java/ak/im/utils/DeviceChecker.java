/*
 * Identifies the phone maker by matching lowercase names against Build.MANUFACTURER and
 * Build.BRAND.
 */
package ak.im.utils;

import android.os.Build;

import java.util.Locale;

/** The phone maker, for the push service to use. */
public class DeviceChecker {
    /**
     * A substring in either field is enough, so a sub-brand such as redmi passes isXiaomi even
     * when the maker field differs; a null field reads as empty.
     */
    private static boolean is(String... names) {
        String maker = (Build.MANUFACTURER == null ? "" : Build.MANUFACTURER).toLowerCase(Locale.US);
        String brand = (Build.BRAND == null ? "" : Build.BRAND).toLowerCase(Locale.US);
        for (String n : names) {
            if (maker.contains(n) || brand.contains(n)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isXiaomi() {
        return is("xiaomi", "redmi");
    }

    public static boolean isHuawei() {
        return is("huawei", "honor");
    }

    public static boolean isVivo() {
        return is("vivo");
    }

    public static boolean isOppo() {
        return is("oppo", "realme", "oneplus");
    }

    public static boolean isMeizu() {
        return is("meizu");
    }
}
