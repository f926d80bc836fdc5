package ak.im.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import java.util.List;

import ak.application.AKApplication;
import app.AppContextProvider;

/** Invites people to the app through the system's share targets. */
public class ShareHelper {
    private static volatile int sharePlatformCount = -1;

    private final Activity activity;
    private final Context context;

    public ShareHelper(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    /** Looks up the apps that can take a shared text (the share targets offered later). */
    public static void initSocializeSharePlatform() {
        Intent probe = new Intent(Intent.ACTION_SEND).setType("text/plain");
        List<ResolveInfo> targets = AppContextProvider.get().getPackageManager().queryIntentActivities(probe, 0);
        sharePlatformCount = targets.size();
        Log.i("ShareHelper", "share targets: " + sharePlatformCount);
    }

    /** Shares an invitation; with withId and an AKey id the id is part of it. */
    public void startShare(boolean withId, String akeyId) {
        String text = AKApplication.getAppName();
        if (withId && !TextUtils.isEmpty(akeyId)) {
            text = text + ": " + akeyId;
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(send, AKApplication.getAppName());
        if (activity != null) {
            activity.startActivity(chooser);
        } else {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
        }
    }
}
