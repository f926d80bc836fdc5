package ak.im.utils;

import java.io.File;

/**
 * The start-up work that needs the root path: it runs once the path is known (file logging, the
 * cache folders).
 */
public class TaskStarter {
    private static final TaskStarter INSTANCE = new TaskStarter();
    private boolean started;

    public static TaskStarter getInstance() {
        return INSTANCE;
    }

    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        AkLogUtil.init();
        String vft = FileUtil.getGlobalCacheVftPath();
        if (vft != null) {
            FileUtil.createDir(new File(vft));
        }
        Log.i("TaskStarter", "start-up tasks done");
    }
}
