/*
 * Holds the application Context in a static volatile field once init has run, and uses it for
 * app-wide actions: stopping the core service and connection, returning to the launcher or ending
 * the process, and broadcasting group refresh intents. Each static action reads the field once
 * into a local and does nothing when init has not run.
 */
package app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import ak.im.service.AKCoreService;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.ui.activity.AKeyLauncherActivity;
import ak.im.utils.Log;
import constant.ActionConstants;

/** The application context for code that has no other, and app-wide broadcasts. */
public class AppContextProvider {
    private static final AppContextProvider INSTANCE = new AppContextProvider();
    private static volatile Context context;

    public static AppContextProvider getInstance() {
        return INSTANCE;
    }

    public void init(Context ctx) {
        Context app = ctx.getApplicationContext();
        // The application context outlives any activity passed in; when getApplicationContext
        // returns null, the given context is kept.
        context = app != null ? app : ctx;
    }

    public static Context get() {
        return context;
    }

    public static void sendStopService(boolean relogin, boolean conflict, boolean stopService) {
        sendStopService(relogin, conflict, stopService, false, false);
    }

    /**
     * Stops the core service and the connection (stopService), then either opens the launcher
     * (relogin / needRestart) or, with killProcess, ends the process.
     */
    public static void sendStopService(boolean relogin, boolean conflict, boolean stopService,
                                       boolean killProcess, boolean needRestart) {
        Context ctx = context;
        if (ctx == null) {
            return;
        }
        Log.i("AppContextProvider", "stop service, relogin:" + relogin + ", conflict:" + conflict
                + ", restart:" + needRestart);
        if (stopService) {
            XMPPConnectionManager.Companion.getInstance().destroy(false);
            ctx.stopService(new Intent(ctx, AKCoreService.class));
        }
        // Relogin or restart takes priority, so killProcess is then ignored; NEW_TASK is needed to
        // start an activity from a non-activity context, and CLEAR_TASK drops the existing task's
        // stack.
        if (relogin || needRestart) {
            Intent launcher = new Intent(ctx, AKeyLauncherActivity.class);
            launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            ctx.startActivity(launcher);
        } else if (killProcess) {
            Process.killProcess(Process.myPid());
        }
    }

    /** Tells open screens that a group's information changed (group: its JID, or null for any). */
    public static void sendRefreshGroupInfoBrocast(Object group) {
        Context ctx = context;
        if (ctx == null) {
            return;
        }
        Intent intent = new Intent(ActionConstants.ACTION_GROUP_INFO_REFRESH);
        if (group != null) {
            // Any object is sent as its string form; with null, receivers get no aim_group extra.
            intent.putExtra("aim_group", String.valueOf(group));
        }
        ctx.sendBroadcast(intent);
    }

    public static void sendRefreshGroupListBrocast() {
        Context ctx = context;
        if (ctx != null) {
            ctx.sendBroadcast(new Intent(ActionConstants.ACTION_GROUP_LIST_REFRESH));
        }
    }
}
