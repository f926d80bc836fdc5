// Stands in for Bugly's CrashReport (com.tencent.bugly:crashreport; it uploads crashes to Tencent's
// servers, which no run here may reach): keeps the settings the app makes and reports nothing.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {
    private static final String TAG = "CrashReport";
    private static String appChannel;

    /** The report settings given before initialisation. */
    public static class UserStrategy {
        private long appReportDelay;

        public UserStrategy(Context context) {
            Log.i(TAG, "report strategy for " + context.getPackageName());
        }

        public UserStrategy setAppReportDelay(long delayMillis) {
            appReportDelay = delayMillis;
            return this;
        }
    }

    public static void initCrashReport(Context context, String appId, boolean isDebug) {
        Log.i(TAG, "crash reports of " + context.getPackageName() + " (app id " + appId + ", debug " + isDebug + ") stay local");
    }

    public static void initCrashReport(Context context, String appId, boolean isDebug, UserStrategy strategy) {
        initCrashReport(context, appId, isDebug);
        Log.i(TAG, "report delay " + strategy.appReportDelay + " ms");
    }

    public static void setAppChannel(Context context, String channel) {
        appChannel = channel;
    }

    public static String getAppChannel() {
        return appChannel;
    }

    public static void setUserId(String id) {
        Log.i(TAG, "crash report user " + id);
    }
}
