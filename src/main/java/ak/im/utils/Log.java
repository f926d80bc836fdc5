/*
 * Logs with a level filter and an optional file copy. Each call goes to print(), which drops
 * priorities below logLevel, writes to the platform log, and appends a timestamped line to logFile
 * while one is set.
 */
package ak.im.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's logger: hands on to android.util.Log, drops lines below the set level, and, once
 * {@link AkLogUtil#init()} has named a file, appends every printed line to it.
 */
public class Log {
    /**
     * VERBOSE is the lowest platform priority, so by default nothing is dropped.
     */
    private static volatile int logLevel = android.util.Log.VERBOSE;
    private static volatile File logFile;

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    static void setLogFile(File file) {
        logFile = file;
    }

    public static void d(String tag, String msg) {
        print(android.util.Log.DEBUG, tag, msg, null);
    }

    public static void debug(String tag, String msg) {
        print(android.util.Log.DEBUG, tag, msg, null);
    }

    public static void i(String tag, String msg) {
        print(android.util.Log.INFO, tag, msg, null);
    }

    public static void w(String tag, String msg) {
        print(android.util.Log.WARN, tag, msg, null);
    }

    public static void e(String tag, String msg) {
        print(android.util.Log.ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        print(android.util.Log.ERROR, tag, msg, tr);
    }

    private static void print(int priority, String tag, String msg, Throwable tr) {
        // Platform priorities rise from VERBOSE to ERROR; with the level set to WARN, d, debug and
        // i calls are dropped.
        if (priority < logLevel) {
            return;
        }
        // A null message or tag is written as "null" rather than failing.
        String text = String.valueOf(msg);
        if (tr != null) {
            text = text + '\n' + android.util.Log.getStackTraceString(tr);
        }
        android.util.Log.println(priority, String.valueOf(tag), text);
        // Read once, so a concurrent setLogFile cannot switch files between the null check and the
        // write.
        File file = logFile;
        if (file != null) {
            // The class lock keeps lines from different threads from interleaving; the file is
            // opened in append mode for every line.
            synchronized (Log.class) {
                try (FileWriter writer = new FileWriter(file, true)) {
                    // Priority is written as its number, so a debug line reads like "3/tag: text".
                    writer.write(new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                            + " " + priority + "/" + tag + ": " + text + "\n");
                } catch (IOException ignored) {
                    // the log file is a copy; android.util.Log already has the line
                }
            }
        }
    }
}
