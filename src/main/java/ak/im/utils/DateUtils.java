package ak.im.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Time stamps as the messages carry them ("yyyy-MM-dd HH:mm:ss") and the server-corrected clock. */
public class DateUtils {
    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static final String FULL_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    /** Now by the server's clock once it is known, else the device clock. */
    public static long getRightTime() {
        return InternetTimeManager.getInstance().getRightTime();
    }

    public static long getCurDateLong() {
        return System.currentTimeMillis();
    }

    public static String getCurDateStr() {
        return getDate(getRightTime());
    }

    public static String getDate(long time) {
        return getDate(time, DATE_PATTERN);
    }

    public static String getDate(long time, String pattern) {
        return getDateFormat(pattern).format(new Date(time));
    }

    public static String getFullDate(long time) {
        return getDate(time, FULL_DATE_PATTERN);
    }

    /** Month, day, then hour and minute after a space. */
    public static String getMDHM(long time) {
        return getDate(time, "MM-dd HH:mm");
    }

    /** A message time string to its milliseconds as text; the current time when it cannot be read. */
    public static String dateToStr(String date) {
        try {
            return String.valueOf(getDateFormat(DATE_PATTERN).parse(date).getTime());
        } catch (ParseException | NullPointerException e) {
            Log.w("DateUtils", "cannot parse date " + date);
            return String.valueOf(getRightTime());
        }
    }

    /** A message time string to its year and month ("yyyy-MM"). */
    public static String format2ymFormat(String date) {
        try {
            return getDateFormat("yyyy-MM").format(getDateFormat(DATE_PATTERN).parse(date));
        } catch (ParseException | NullPointerException e) {
            return getDate(getRightTime(), "yyyy-MM");
        }
    }

    public static DateFormat getDateFormat(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US);
    }

    public static boolean isTheSameDay(long first, long second) {
        Calendar a = Calendar.getInstance();
        a.setTimeInMillis(first);
        Calendar b = Calendar.getInstance();
        b.setTimeInMillis(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
