package handler;

import android.app.Activity;

import ak.application.AKApplication;
import ak.im.sdk.manager.AccountManager;
import ak.im.utils.Log;
import app.AppContextProvider;

/**
 * Logs the user out from a screen: push unregistered and the connection ended, (optionally) the saved login cleared, the
 * activities of the given exit code closed, the connection and core service stopped, and the
 * launcher opened again when relogin or restart is asked for.
 */
public class LogoutHandler {
    private static final String TAG = "LogoutHandler";

    private final Activity activity;
    private final int exitCode;
    private final boolean clearLogin;
    private final boolean relogin;
    private final boolean stopService;
    private boolean needRestart;

    public LogoutHandler(Activity activity, int exitCode, boolean clearLogin, boolean relogin, boolean stopService) {
        this.activity = activity;
        this.exitCode = exitCode;
        this.clearLogin = clearLogin;
        this.relogin = relogin;
        this.stopService = stopService;
    }

    public LogoutHandler setNeedRestart(boolean needRestart) {
        this.needRestart = needRestart;
        return this;
    }

    public void start() {
        new Thread(() -> {
            Log.i(TAG, "logout, code " + exitCode + ", relogin " + relogin + ", restart " + needRestart);
            ((AKApplication) activity.getApplication()).disconnectXmppRelatedAndMiPush();
            if (clearLogin) {
                AccountManager.getInstance().resetUserInfoForExist();
                AccountManager.getInstance().clearPhoneAndLoginKey();
            }
            activity.runOnUiThread(() -> {
                ((AKApplication) activity.getApplication()).doPreparedWorkBeforeExit(exitCode, activity);
                activity.finish();
                AppContextProvider.sendStopService(relogin, false, stopService, false, needRestart);
            });
        }, "logout").start();
    }
}
