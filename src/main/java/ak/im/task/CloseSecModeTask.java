/*
 * Switches security mode off on an io thread and reports the result on the main thread. A
 * security-changed broadcast goes out only when the mode was on and closeSecurityMode returned
 * true. The callback, when set, receives that same flag.
 */
package ak.im.task;

import android.content.Context;
import android.content.Intent;

import ak.im.sdk.manager.AKeyManager;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.Log;
import constant.ActionConstants;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/** Leaves security mode (on screen-off, system dialogs, back to the launcher) and tells the app. */
public class CloseSecModeTask {
    /** isStop: security mode was on and has been switched off. */
    public interface Callback {
        void onFinished(boolean isStop);
    }

    private final Context context;
    private final Callback callback;
    private final boolean notifyServer;

    public CloseSecModeTask(Context context, Callback callback, boolean notifyServer) {
        // Keeps the application context when there is one, so the task does not hold on to an
        // activity while the background work runs.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.callback = callback;
        this.notifyServer = notifyServer;
    }

    public void exec() {
        // Because && short-circuits, closeSecurityMode is never called when security mode is off,
        // and the result is false. If the work throws, the exception is only logged and the
        // callback is not called.
        Observable.fromCallable(() -> AKeyManager.isSecurity() && AKeyManager.getInstance().closeSecurityMode(notifyServer))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(stopped -> {
                    if (stopped) {
                        context.sendBroadcast(new Intent(ActionConstants.ACTION_SECURITY_CHANGED));
                        Log.i("CloseSecModeTask", "security mode closed");
                    }
                    if (callback != null) {
                        callback.onFinished(stopped);
                    }
                }, AkeyChatUtils::logException);
    }
}
