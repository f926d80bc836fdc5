package crash;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

import ak.im.utils.FileUtil;
import ak.im.utils.Log;

/**
 * Writes an uncaught exception's stack trace to crash_&lt;ms&gt;.txt in the global log folder, then hands
 * it to the handler that was the default before this one (which ends the process).
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        Log.e("ExceptionHandler", "uncaught in " + thread.getName(), e);
        try {
            File dir = new File(FileUtil.getGlobalLogPath());
            FileUtil.createDir(dir);
            try (PrintWriter out = new PrintWriter(new FileWriter(new File(dir, "crash_" + System.currentTimeMillis() + ".txt")))) {
                out.println("thread: " + thread.getName());
                e.printStackTrace(out);
            }
        } catch (Exception writeFailed) {
            Log.w("ExceptionHandler", "crash log not written: " + writeFailed);
        }
        if (previous != null && previous != this) {
            previous.uncaughtException(thread, e);
        }
    }
}
