package action;

import ak.im.utils.Log;

/** Runs one step of the login sequence once and remembers whether it succeeded (body returned 0). */
public class AtomicTask {
    private static final String TAG = "AtomicTask";

    /** The step itself: 0 means success, anything else a failure code. */
    @FunctionalInterface
    public interface TaskBody {
        int run();
    }

    private final TaskBody body;
    private final String name;
    private boolean success;

    public AtomicTask(TaskBody body, String name) {
        this.body = body;
        this.name = name;
    }

    public void execute() {
        long start = System.currentTimeMillis();
        int result;
        try {
            result = body.run();
        } catch (Exception e) {
            Log.e(TAG, "task " + name + " threw", e);
            result = -1;
        }
        success = result == 0;
        Log.i(TAG, "task " + name + " result " + result + " in " + (System.currentTimeMillis() - start) + " ms");
    }

    public boolean isSuccess() {
        return success;
    }
}
