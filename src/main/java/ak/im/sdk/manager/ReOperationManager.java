package ak.im.sdk.manager;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import ak.im.utils.Log;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

/**
 * 重做操作管理: server operations that failed for lack of a connection, run again after the next
 * login.
 */
public class ReOperationManager {
    private static final String TAG = "ReOperationManager";

    private static final class Holder {
        private static final ReOperationManager INSTANCE = new ReOperationManager();
    }

    public static ReOperationManager getIntance() {
        return Holder.INSTANCE;
    }

    /** By name, so the same operation is queued once; each returns true when it is done. */
    private final Map<String, Callable<Boolean>> operations = new ConcurrentHashMap<>();

    private ReOperationManager() {
    }

    /**
     * Queues an operation to run again after the next login (replacing one of the same name).
     */
    public void addReOperation(String name, Callable<Boolean> operation) {
        operations.put(name, operation);
        Log.i(TAG, "queued:" + name);
    }

    /**
     * Runs the queued operations in the background; those that fail again stay queued.
     */
    public void startReOperationList() {
        if (operations.isEmpty()) {
            return;
        }
        Observable.fromIterable(new java.util.ArrayList<>(operations.keySet()))
                .subscribeOn(Schedulers.io())
                .subscribe(this::runOne, e -> Log.w(TAG, "re-operations stopped:" + e.getMessage()));
    }

    private void runOne(String name) {
        Callable<Boolean> operation = operations.get(name);
        if (operation == null) {
            return;
        }
        try {
            if (Boolean.TRUE.equals(operation.call())) {
                operations.remove(name, operation);
                Log.i(TAG, "done:" + name);
            }
        } catch (Exception e) {
            Log.w(TAG, name + " failed again:" + e.getMessage());
        }
    }
}
