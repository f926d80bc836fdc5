package ak.im.utils;

import java.io.File;

/** Points {@link Log} at a file in the global log folder, so logs can be packed and uploaded. */
public class AkLogUtil {
    public static final String LOG_FILE_NAME = "ak.log";

    public static void init() {
        String dir = FileUtil.getGlobalLogPath();
        if (dir == null) {
            Log.w("AkLogUtil", "no log folder, file logging stays off");
            return;
        }
        File folder = new File(dir);
        if (!folder.exists() && !folder.mkdirs()) {
            Log.w("AkLogUtil", "cannot create " + dir);
            return;
        }
        Log.setLogFile(new File(folder, LOG_FILE_NAME));
    }
}
