package ak.im.utils;

/** Time helpers used by the login errors and the emoticon cache. */
public class TimeUtils {
    public static long getRightTime() {
        return DateUtils.getRightTime();
    }

    public static String longToString(long time) {
        return DateUtils.getDate(time, "yyyy-MM-dd HH:mm");
    }
}
