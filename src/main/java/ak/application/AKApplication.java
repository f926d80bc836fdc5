/*
 * Android application object that sets up app-wide services in the main process once the user has
 * accepted the privacy policy, and otherwise does little. attachBaseContext loads local keys and
 * starts root-path setup; onCreate starts the core service, background initialisation and an
 * hourly keep-alive alarm. A lifecycle tracker keeps a weak-reference list of live activities,
 * counts started activities to detect foreground and background switches, and decides when to show
 * the app lock. Static helpers read and change the shared activity list, answer device and
 * push-vendor queries, start and join ZeroTier networks, and encrypt or decrypt local content with
 * lazily derived keys.
 */
package ak.application;

import app.chat.handler.SendUnstableChatCtrlHandler;

import ak.im.DeviceDetailActivity;
import ak.im.NewManageOnlineDeviceActivity;
import ak.im.module.BaseABKey;
import ak.im.module.Server;
import ak.im.modules.mask.MaskManager;
import ak.im.receiver.KeepLiveReceiver;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.BadgeManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.NotifyManager;
import ak.im.sdk.manager.UnstableChatManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.service.AKCoreService;
import ak.im.ui.activity.AKeyLauncherActivity;
import ak.im.ui.activity.BaseActivity;
import ak.im.ui.activity.BoxTalkActivitedActivity;
import ak.im.ui.activity.BoxTalkManagerBaseActivity;
import ak.im.ui.activity.ComplainActivity;
import ak.im.ui.activity.GroupListActivity;
import ak.im.ui.activity.MainActivity;
import ak.im.ui.activity.ModifyPasswordActivity;
import ak.im.ui.activity.NewChooseEnterpriseActivity;
import ak.im.ui.activity.RecentChatListActivity;
import ak.im.ui.activity.StartActivity;
import ak.im.ui.activity.TransitionActivity;
import ak.im.ui.activity.UnStableInCallScreen;
import ak.im.ui.activity.UserConflictActivity;
import ak.im.ui.activity.UserListActivity;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.uitls.AKCCheckPoint;
import ak.im.utils.AkLogUtil;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.DateUtils;
import ak.im.utils.DeviceChecker;
import ak.im.utils.EventBusHelper;
import ak.im.utils.FileUtil;
import ak.im.utils.InternetTimeManager;
import ak.im.utils.Log;
import ak.im.utils.ScreenInfoUtils;
import ak.im.utils.ShareHelper;
import ak.im.utils.TaskStarter;
import ak.push.AKPushManager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.LocaleList;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import com.google.protobuf.ByteString;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mmkv.MMKV;
import com.view.akcencrypt.api.AKCEncryptWrapper;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.zerotier.libzt.ZeroTier;

import codec.Base64Codec;
import e.LanguageManager;

import io.reactivex.Flowable;
import io.reactivex.Observable;

import event.LeaveTimeEvent;
import events.LoginCheckEvent;
import event.ToastEventFactory;

import app.AppContextProvider;
import constant.ActionConstants;

import network.NetworkUtils;

import cache.ImageFileNameGenerator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import crash.ExceptionHandler;

import io.reactivex.functions.Function;

import me.jessyan.autosize.AutoSize;
import me.jessyan.autosize.AutoSizeConfig;
import me.weishu.reflection.Reflection;

import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.Jid;
import org.pjsip.pjsua2.app.CallActivity;
import org.pjsip.pjsua2.app.SipCall;
import org.pjsip.pjsua2.app.ThreeTeeCallActivity;
import org.pjsip.pjsua2.app.VoIpManager;

import app.flavor.FlavorConfigKt;

import zt.ZtListener;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.plugins.RxJavaPlugins;
import com.bumptech.glide.request.target.ViewTarget;
import observer.BaseObserver;
import ak.im.R;

/**
 * <p>
 * Application的主类
 * <p>
 */

public class AKApplication extends Application {

    /**
     * Read by the lifecycle tracker on every resume; while true, each resumed activity is sent to
     * runInBackgroundStartLock and its content is not made visible.
     */
    public static boolean isLocking = false;

    /**
     * Created in registerLifecycleCallbacks, which attachBaseContext calls, so it stays null until
     * then; forceShowLock writes straight into it and must only be called after that point.
     */
    static ActivityLifecycleTracker lifecycleTracker;

    /**
     * pushType is overwritten on every getPushType or getRealPushType call, and isEMUI reads
     * whatever value was stored last; cpuArch is cached after the first non-empty read.
     */
    private static String pushType, cpuArch;
    /**
     * Filled by initLocalKey together with e2eSignedKey and e2eOneTimeKeys; encryptLocalContent
     * and decryptLocalContent return null while any of the three is still null.
     */
    static Akeychat.E2EIDKey e2eIdKey;//自己的密钥
    static Akeychat.E2ESignedKey e2eSignedKey;
    static List<Akeychat.E2EOneTimeKey> e2eOneTimeKeys;

    /**
     * Sender-side key material, derived lazily on the first encryptLocalContent call and then
     * reused for the rest of the process; the e2EIndex and uKeyID of later calls are ignored once
     * these are set.
     */
    static byte[] senderRootKey;
    static byte[] senderChainKey;
    static byte[] senderMessageMf;
    static byte[] senderMessageKey;
    static byte[] senderMessageIv;

    /**
     * Receiver-side counterpart of the sender fields, derived and cached by the first
     * decryptLocalContent call in the same way.
     */
    static byte[] receiverRootKey;
    static byte[] receiverChainKey;
    static byte[] receiverMessageMf;
    static byte[] receiverMessageKey;
    static byte[] receiverMessageIv;
    public static String sessionTag = "";
    /**
     * 应用是否处在后台
     */
    public static volatile boolean appInBackground = true;
    /**
     * 该进行的进程id
     */
    public static int processId;
    /**
     * 应用的上下文
     */
    public static Context appContext = null;
    /**
     * 应用的所有activity集合
     */
    private static List<WeakReference<Activity>> activityStack = new LinkedList<>();
    public static volatile boolean flagH = false, flagI = false, flagJ = false, flagK = false, flagL = false;
    /**
     * 应用是否是调试状态
     */
    private static boolean appDebug = false;
    /**
     * 当前聊天用户的账号
     */
    public static String currentChatUser = null;
    /**
     * Only stored and returned through getCheckedAuthInfo and setCheckedAuthInfo; this class never
     * reads it.
     */
    private static boolean checkedAuthInfo = false;

    /**
     * 实际程序启动时间
     */
    public static long launchTime = System.currentTimeMillis();
    /**
     * Set to true only in onCreate, and only in the main process after privacy consent; it stays
     * false in helper processes.
     */
    public static boolean appCreated = false;
    /**
     * Guards ZeroTier.start so it runs at most once per process; initZTStack sets it before
     * starting, so a start that throws is not retried.
     */
    private static boolean hasInitZt = false;
    //0不同意 1同意
    public static volatile int privacyAgreedState = -1;

    public static volatile boolean flagT = false;
    /**
     * Null until initAsync or initInternetTime creates it; getRightTime falls back to the device
     * clock and isInternetTimeRight reports false while it is null.
     */
    private InternetTimeManager internetTimeManager;
    /**
     * Set by updateLocale to the country code it remapped to Hong Kong Chinese; updateLocale
     * returns early when the current locale's language equals this value.
     */
    private String language;
    /**
     * Lazily filled caches for getChannel and getAsimPackageName.
     */
    private static String channelName = null, packageName = null;
    /**
     * 记录当前app是否已经登录
     */
    private static volatile boolean appHadLogin = false;
    //标记app是否是第一次登录
    private static volatile boolean firstLogin = true;
    private static volatile boolean bnOffLine = false;
    private static volatile boolean needTimerToFindId = false;
    public static volatile boolean flagB = false;
    /** Connection and start-up flags shared with the connection listener and the push receiver. */
    public static volatile boolean forceSyncOnConnect = false, backgroundReconnected = false,
            checkVoipOnConnect = false, startedForVoip = false, startedFromPush = false;
    /**
     * 应用进入后台时的uptime，在前台时为0
     */
    public static volatile long backgroundTime = 0L;
    /**
     * Set true each time the app goes to the background; onActivityStarted and onActivityResumed
     * read it to decide whether the app lock is shown on return.
     */
    private static boolean needShowAppLock = false;



    public AKApplication() {
        // Assigned at construction so that static helpers, and hasAgreedPrivacy inside
        // attachBaseContext, can reach a context before onCreate runs.
        appContext = this;
    }

    /**
     * 清空所有的activity
     */
    /** Runs a task off the main thread. */
    public static void runBackgroundTask(Runnable task) {
        // Fire-and-forget on the RxJava io scheduler: no result is returned and the caller is not
        // told when the task finishes.
        Schedulers.io().scheduleDirect(task);
    }

    public static void clearActivityList() {
        // Only drops the weak references; no activity is finished, and the lifecycle tracker will
        // not find the dropped entries again on destroy.
        activityStack.clear();
    }

    /**
     * 清空消息面板
     */
    public static void clearAllNotices() {
        // A single-item Flowable moves clearNotices onto the io scheduler; with no error consumer,
        // a failure is passed to the global RxJava error handler set in attachBaseContext.
        Flowable<String> observable = Flowable.just("do-clear");
        observable.subscribeOn(Schedulers.io()).subscribe(res -> {
            clearNotices(res);
        });
    }

    public static void closeAllBoxManagerActivity() {
        // Every matching activity is finished. finish only schedules destruction, and the entry is
        // removed later by onActivityDestroyed, so the list is not changed while this loop runs.
        if (null != activityStack) {
            for (WeakReference<Activity> activityWeakReference : activityStack) {
                if (activityWeakReference.get() instanceof BoxTalkManagerBaseActivity) {
                    activityWeakReference.get().finish();
                }
            }
        }
    }

    public static void closeBoxTalkActivitedActivity() {
        // Stops at the first matching activity, so at most one instance is finished even if
        // several are stacked.
        if (AKApplication.getActivityList() != null) {
            for (WeakReference<Activity> activityWeakReference : AKApplication.getActivityList()) {
                if (activityWeakReference.get() instanceof BoxTalkActivitedActivity) {
                    activityWeakReference.get().finish();
                    break;
                }
            }
        }
    }

    public static void closeCallActivity() {
        // Finishes only the first CallActivity found; a second stacked call screen stays open.
        if (AKApplication.getActivityList() != null) {
            for (WeakReference<Activity> activityWeakReference : AKApplication.getActivityList()) {
                if (activityWeakReference.get() instanceof CallActivity) {
                    activityWeakReference.get().finish();
                    break;
                }
            }
        }
    }

    public static void closeChooseEnterpriseActivity() {
        // Finishes the first NewChooseEnterpriseActivity only.
        if (AKApplication.getActivityList() != null) {
            for (WeakReference<Activity> activityWeakReference : AKApplication.getActivityList()) {
                if (activityWeakReference.get() instanceof NewChooseEnterpriseActivity) {
                    activityWeakReference.get().finish();
                    break;
                }
            }
        }
    }

    public static boolean closeChooseMemberActivity() {
        // Finishes every recent-chat, user-list and group-list activity in the stack; the result
        // is false on every path, including when something was finished.
        List<WeakReference<Activity>> activitiesList = AKApplication.getActivityList();
        if (activitiesList == null) {
            return false;
        }
        for (WeakReference<Activity> activityWeakReference : activitiesList) {
            if (activityWeakReference.get() instanceof RecentChatListActivity || activityWeakReference.get()
                    instanceof UserListActivity || activityWeakReference.get() instanceof GroupListActivity) {
                activityWeakReference.get().finish();
            }
        }
        return false;
    }

    public static void closeComplainActivity() {
        // Finishes the first ComplainActivity only.
        if (AKApplication.getActivityList() != null) {
            for (WeakReference<Activity> activityWeakReference : AKApplication.getActivityList()) {
                if (activityWeakReference.get() instanceof ComplainActivity) {
                    activityWeakReference.get().finish();
                    break;
                }
            }
        }
    }

    public static String decryptLocalContent(String content, int e2EIndex, String uKeyID) {
        // Precondition: local keys are loaded and both content and uKeyID are non-empty; otherwise
        // null is returned before any key is derived.
        if (e2eOneTimeKeys == null || e2eIdKey == null || e2eSignedKey == null || TextUtils.isEmpty(content)
                || TextUtils.isEmpty(uKeyID)) {
            Log.e("AKApplication", "decryptedData error is empty ");
            return null;
        }
        AKCEncryptWrapper akcEncryptWrapper = AKCEncryptWrapper.getInstance();
        if (receiverRootKey == null) {
            // The receiver root key is built from the own identity public key, the chosen one-time
            // public key, the signed private key, the identity private key and the one-time
            // private key, in that order as the native call expects.
            byte[] one = AKApplication.e2eIdKey.getPublicKey().toByteArray();
            Log.d("e2e", "one is " + one.length);
            // The remainder can be negative, so abs keeps the index in range: e2EIndex -7 with 16
            // one-time keys gives -7 % 16 = -7, abs gives 7; 35 gives 3. The result is always
            // below the list size.
            int index = Math.abs(e2EIndex % AKApplication.e2eOneTimeKeys.size());
            receiverRootKey = akcEncryptWrapper.NativeReceiverRootKey(one,
                    AKApplication.e2eOneTimeKeys.get(index).getPublicKey().toByteArray(),
                    AKApplication.e2eSignedKey.getPrivateKey().toByteArray()
                    , AKApplication.e2eIdKey.getPrivateKey().toByteArray(),
                    AKApplication.e2eOneTimeKeys.get(index).getPrivateKey().toByteArray());
        }
        if (receiverChainKey == null) {
            // The chain key is always derived with step 1, so every call reuses the same chain
            // position once it is cached.
            receiverChainKey = akcEncryptWrapper.NativeChainKey(receiverRootKey, 1);
        }
        if (receiverMessageMf == null) {
            // The message MF depends on uKeyID, but only the uKeyID of the first call is used;
            // later calls reuse the cached value.
            receiverMessageMf = akcEncryptWrapper.NativeMessageMF(uKeyID.getBytes());
        }
        if (receiverMessageKey == null || receiverMessageIv == null) {
            // The native helper fills three out-buffers: a 16-byte key, a 16-byte IV and a 32-byte
            // MAC. Only key and IV are kept; the MAC is dropped.
            byte[] messageKey = new byte[16];
            byte[] messageIV = new byte[16];
            byte[] messageMac = new byte[32];
            AKeyManager.generateMessageKeyIVMac(messageKey, messageIV, messageMac, receiverMessageMf,
                    receiverChainKey);
            receiverMessageKey = messageKey;
            receiverMessageIv = messageIV;
        }
        try {
            // Content is expected as Base64 of the ciphertext; bad Base64 or a native failure ends
            // in the catch block and yields null, not an exception.
            byte[] enData = Base64Codec.decode(content);
            byte[] data = akcEncryptWrapper.NativeDecryptData(enData, enData.length, receiverMessageKey,
                    receiverMessageIv);
            if (data == null) {
                Log.w("AKApplication", "decrypted data failed,content is " + enData);
                return null;
            }
            // Plaintext bytes are turned back into text with the platform default charset, which
            // must match the getBytes used by encryptLocalContent.
            return new String(data);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("AKApplication", "decryptedData error is " + e.getMessage());
            return null;
        }
    }

    public static String encryptLocalContent(String content, int e2EIndex, String uKeyID) {
        // Unlike decryptLocalContent, uKeyID is not checked here; an empty content or missing key
        // set returns null before any derivation.
        if (e2eOneTimeKeys == null || e2eIdKey == null || e2eSignedKey == null || TextUtils.isEmpty(content)) {
            return null;
        }

        AKCEncryptWrapper akcEncryptWrapper = AKCEncryptWrapper.getInstance();
        if (senderRootKey == null) {
            // Sender root key uses the identity and one-time private keys with the signed,
            // identity and one-time public keys; the index rule is the same abs-of-remainder used
            // for decryption.
            byte[] idPrivate = e2eIdKey.getPrivateKey().toByteArray();
            int index = Math.abs(e2EIndex % e2eOneTimeKeys.size());
            senderRootKey = akcEncryptWrapper.NativeSenderRootKey(idPrivate,
                    e2eOneTimeKeys.get(index).getPrivateKey().toByteArray(),
                    e2eSignedKey.getPublicKey().toByteArray(),
                    e2eIdKey.getPublicKey().toByteArray(),
                    e2eOneTimeKeys.get(index).getPublicKey().toByteArray());
        }
        if (senderChainKey == null) {
            // Chain step is fixed at 1, mirroring the receiver side.
            senderChainKey = akcEncryptWrapper.NativeChainKey(senderRootKey, 1);
        }

        if (senderMessageMf == null) {
            senderMessageMf = akcEncryptWrapper.NativeMessageMF(uKeyID.getBytes());
        }

        if (senderMessageKey == null || senderMessageIv == null) {
            // Same 16/16/32-byte out-buffer layout as on the receiving side; the MAC buffer is
            // discarded after the call.
            byte[] messageKey = new byte[16];
            byte[] messageIV = new byte[16];
            byte[] messageMac = new byte[32];
            AKeyManager.generateMessageKeyIVMac(messageKey, messageIV, messageMac, senderMessageMf, senderChainKey);
            senderMessageKey = messageKey;
            senderMessageIv = messageIV;
        }

        // Text is encoded with the platform default charset, then encrypted and Base64-encoded so
        // the result can be stored as a string.
        byte[] data = content.getBytes();
        byte[] enData = akcEncryptWrapper.NativeEncryptData(data, data.length, senderMessageKey, senderMessageIv);
        if (enData == null) {
            Log.e("AKApplication", "NativeEncryptData Error,encrypt local content.");
            return null;
        }
        return Base64Codec.encodeBytes(enData);
    }

    /**
     * finish all activity
     */
    public static void finishAllActivity() {
        // Iterates the live list; finish only schedules destruction, so entries stay in place
        // until onActivityDestroyed removes them after the loop.
        for (WeakReference<Activity> reference : activityStack) {
            reference.get().finish();
        }
    }


    public static MainActivity finishAllActivityExceptMainActivity() {
        // If several MainActivity instances are tracked, the last one found is returned; null when
        // none exists, while every other activity is still finished.
        MainActivity mainActivity = null;

        for (WeakReference<Activity> reference : activityStack) {
            if (reference.get() instanceof MainActivity) {
                mainActivity = (MainActivity) reference.get();
            } else {
                reference.get().finish();
            }
        }
        return mainActivity;
    }


    public static void finishCallActivity() {
        // Finishes the first CallActivity only.
        for (WeakReference<Activity> activityWeakReference : activityStack) {
            if (activityWeakReference.get() instanceof CallActivity) {
                activityWeakReference.get().finish();
                break;
            }
        }
    }

    public static void finishDeviceActivity() {
        // Iterates a copy, so later removals of entries cannot disturb the loop.
        List<WeakReference<Activity>> activityStackClone = new ArrayList<>(activityStack);
        for (WeakReference<Activity> reference : activityStackClone) {
            if (reference.get() instanceof NewManageOnlineDeviceActivity) {
                ((Activity) reference.get()).finish();
            } else if (reference.get() instanceof DeviceDetailActivity) {
                ((Activity) reference.get()).finish();
            }
        }
    }


    public static void finishLaucherActivity() {
        // Finishes the first AKeyLauncherActivity only.
        for (WeakReference<Activity> activityWeakReference : activityStack) {
            if (activityWeakReference.get() instanceof AKeyLauncherActivity) {
                activityWeakReference.get().finish();
                break;
            }
        }
    }

    /**
     * finish all activity except MainActivity
     */
    public static void finishOtherActivityExceptMain() {
        // Same filter as finishAllActivityExceptMainActivity but without returning the kept
        // MainActivity.
        List<WeakReference<Activity>> array = activityStack;
        if (array == null) {
            return;
        }
        for (WeakReference<Activity> reference : array) {
            if (reference.get() instanceof MainActivity) {

            } else {
                reference.get().finish();
            }
        }
    }

    /**
     * 结束用户选择列表
     */
    public static void finishUserSelectActivity() {
        // Finishes only the first UserListActivity found.
        List<WeakReference<Activity>> activitiesArray = activityStack;
        if (activitiesArray == null) {
            Log.w("AKApplication", "activity list is null");
            return;
        }
        for (WeakReference<Activity> weakReference : activitiesArray) {
            if (weakReference.get() instanceof UserListActivity) {
                weakReference.get().finish();
                break;
            }
        }
    }

    public static void forceShowLock() {
        // Read by onActivityResumed, which consumes it the next time a call screen (CallActivity,
        // ThreeTeeCallActivity or UnStableInCallScreen) resumes.
        lifecycleTracker.forceAppLock = true;
    }

    public static List<WeakReference<Activity>> getActivityList() {
        // Returns the shared live list, not a copy, so removals by callers change the tracked
        // state for everyone.
        return activityStack;
    }

    public static int getAkeyActivityCount() {
        // The count includes entries whose activity has already been garbage-collected but not yet
        // removed.
        return activityStack == null ? 0 : activityStack.size();
    }

    public static String getAppName() {
        // Reads the application label from the manifest, so the result depends on the label
        // resource and the current locale.
        PackageManager packageManager = appContext.getPackageManager();
        ApplicationInfo applicationInfo = appContext.getApplicationInfo();
        String applicationName = (String) packageManager.getApplicationLabel(applicationInfo);
        return applicationName;
    }

    public static int getAppVersionCode() {
        // Stays 0 only if no value is read; any failure to look up the package gives -1.
        int versionCode = 0;
        try {
            versionCode = appContext.getPackageManager().getPackageInfo(getAsimPackageName(),
                    PackageManager.GET_ACTIVITIES).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            versionCode = -1;
        }
        return versionCode;
    }

    public static String getAsimPackageName() {
        // Cached after the first successful read; if the lookup throws, the next call tries again.
        if (packageName == null) {
            try {
                packageName = appContext.getApplicationInfo().packageName;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return packageName;
    }

    public static String getBigAppName() {
        // Splits the application label, not the package name, on dots and keeps the first three
        // parts: "a.b.c.d" gives "a.b.c"; a label with three or fewer parts, such as "a.b", gives
        // null.
        String packageName = getAppName();
        if (!TextUtils.isEmpty(packageName)) {
            String[] packageNameArray = packageName.split("\\.");
            if (packageNameArray.length > 2) {
                return packageNameArray[0] + "." + packageNameArray[1] + "." + packageNameArray[2];
            }
        }
        return null;
    }

    /**
     * 获取CPU体系
     *
     * @return
     */
    public static String getCPUArchecture() {
        // An empty or missing value is looked up again on the next call; a non-empty one is
        // cached.
        if (TextUtils.isEmpty(cpuArch)) {
            cpuArch = System.getProperty("os.arch");
        }
        return cpuArch;
    }

    public static String getChannel() {
        // 获取渠道名称
        if (TextUtils.isEmpty(channelName)) {
            channelName = "app.example";
        }
        if ("0".equals(channelName)) {
            channelName = getUmengChannel();
        }
        Log.i("AKApplication", "we get app channel is:" + channelName);

        return channelName;
    }

    public static boolean getCheckedAuthInfo() {
        return checkedAuthInfo;
    }

    public static String getCountryName(String nc) {
        Log.i("AKApplication", "getCountryName " + nc);

        // Each entry of the language-country list holds the display name at index 0 and the code
        // at index 1, so an entry ["Name ", "X"] with nc "X" returns "Name".
        Context act = AppContextProvider.get();
        for (List<String> cl : AccountManager.getInstance().getCurrentLanguageCountryList()) {
            if (cl.get(1).equals(nc)) {
                return cl.get(0).trim();
            }
        }
        // When no entry matches, the localized China name resource is returned instead of null.
        return act.getString(R.string.china_name);
    }

    @SuppressLint("MissingPermission")
    public static String getLocation() {
        Location location = null;
        try {
            // Only the last known fix is used; no new location update is requested.
            LocationManager locationManager = (LocationManager) (AppContextProvider.get().getSystemService(Context
                    .LOCATION_SERVICE));
            // 获取所有可用的位置提供器
            List<String> providers = locationManager.getProviders(true);
            String locationProvider = null;
            // The network provider is preferred over GPS when both are enabled; with neither
            // enabled the result is null.
            if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                // 如果是3G或WiFi
                locationProvider = LocationManager.NETWORK_PROVIDER;
            } else if (providers.contains(LocationManager.GPS_PROVIDER)) {
                // 如果是gps
                locationProvider = LocationManager.GPS_PROVIDER;
            } else {
                return null;
            }
            location = locationManager.getLastKnownLocation(locationProvider);
            if (location == null) {
                location = locationManager.getLastKnownLocation(locationProvider);
            }
            if (location == null) {
                Log.w("AKApplication", "location is null");
                return null;
            }
        } catch (Exception e) {
            // On an exception location stays null, so the method returns the JSON text "{}" rather
            // than null.
            e.printStackTrace();
        }

        // Result is a JSON object with latitude and longitude, both as numbers taken from the fix.
        JSONObject jso = new JSONObject();
        if (location != null) {
            jso.put("latitude", location.getLatitude());
            jso.put("longitude", location.getLongitude());
        }
        return jso.toJSONString();
    }

    public static Activity getMainActivity() {
        // Returns the first MainActivity in stack order, or null with a warning when none is
        // tracked.
        List<WeakReference<Activity>> activitiesArray = activityStack;
        if (activitiesArray == null) {
            Log.w("AKApplication", "we get main activity,list is null");
            return null;
        }
        for (WeakReference<Activity> weakReference : activitiesArray) {
            if (weakReference.get() instanceof MainActivity) {
                return weakReference.get();
            }
        }
        Log.w("AKApplication", "get main activity do not exist");
        return null;
    }

    /**
     * 获取当前进程名
     *
     * @param context
     * @return 进程名
     */
    public static String getProgressName(Context context) {
        // ActivityManager
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));

        // Matches the running-process list by this process's pid; null when the list has no such
        // entry.
        int pid = android.os.Process.myPid();
        // get all processes
        for (ActivityManager.RunningAppProcessInfo processInfo : am.getRunningAppProcesses()) {
            if (processInfo.pid == pid) {
                return processInfo.processName;
            }
        }

        return null;
    }

    public static String getProperty(String property, String defaultValue) {
        String value = defaultValue;
        try {
            // Reads a hidden platform class by reflection. The invoke passes "" as fallback, so a
            // missing property gives "", and defaultValue is returned only if the reflective call
            // itself fails.
            Class c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            value = (String) (get.invoke(c, property, ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public static String getPushType() {
        // Recognised vendors map to fixed names; any other manufacturer also ends as "xiaomi". The
        // value is stored in the shared pushType field, which isEMUI reads.
        pushType = Build.MANUFACTURER.toLowerCase();
        Log.d("AKApplication", "The Phone's MANUFACTURER is " + pushType);
        if (DeviceChecker.isXiaomi()) {
            pushType = "xiaomi";
        } else if (DeviceChecker.isHuawei()) {
            pushType = "huawei";
        } else if (DeviceChecker.isVivo()) {
            pushType = "vivo";
        } else if (DeviceChecker.isOppo()) {
            pushType = "oppo";
        } else if (DeviceChecker.isMeizu()) {
            pushType = "meizu";
        } else {
            pushType = "xiaomi";
        }
        Log.d("AKApplication", "The Phone's push type is " + pushType);
        if (pushType == null) {
            pushType = "";
        }
        return pushType;
    }
    public static String getRealPushType() {
        // Unlike getPushType, an unrecognised manufacturer keeps its lowercased name, so a device
        // reporting "Samsung" yields "samsung". This call also overwrites the shared pushType.
        pushType = Build.MANUFACTURER.toLowerCase();

        if (DeviceChecker.isXiaomi()) {
            pushType = "xiaomi";
        } else if (DeviceChecker.isHuawei()) {
            pushType = "huawei";
        } else if (DeviceChecker.isVivo()) {
            pushType = "vivo";
        } else if (DeviceChecker.isOppo()) {
            pushType = "oppo";
        } else if (DeviceChecker.isMeizu()) {
            pushType = "meizu";
        }
        Log.d("AKApplication", "The Phone's real push type is " + pushType);
        if (pushType == null) {
            pushType = "";
        }
        return pushType;
    }

    @NonNull
    public static Activity getStackBottomActivity() {
        // Index 0 is the oldest tracked activity. An empty stack returns null despite the
        // annotation, and a collected entry returns null too.
        List<WeakReference<Activity>> activitiesArray = new ArrayList<>(activityStack);
        if (activitiesArray.size() == 0) {
            return null;
        }
        WeakReference<Activity> reference = activitiesArray.get(0);
        return reference.get();
    }

    public static Activity getTopActivity() {
        // The last appended entry is the newest activity; its referent can be null if it was
        // garbage-collected.
        if (activityStack == null) {
            return null;
        }
        if (activityStack.size() == 0) {
            return null;
        }
        return activityStack.get(activityStack.size() - 1).get();
    }

    public static String getsCurrentChatUser() {
        return currentChatUser;
    }

    static void onEnterBackground() {
        // Package-level entry that the lifecycle tracker calls once no started activities remain.
        enterBackground();
    }

    public static void initAkLogUtil() {
        AkLogUtil.init();
    }

    public static void initAppConfig() {
        // Touching the AccountManager singleton creates it early; the pid is saved for later use.
        AccountManager.getInstance();
        processId = android.os.Process.myPid();
        Log.i("AKApplication", "my pid :" + processId + ",available mem:");
    }

    public static void initAppDebug() {
        // Always sets debug mode to false, so initImageLoader never turns on debug logs.
        appDebug = false;
    }

    public static void initBugly() {
        // Skipped for the "pro" flavor. The user id reported with crashes is the username joined
        // with the enterprise id, e.g. "user" and "e1" give "user*e1".
        if (!FlavorConfigKt.isFlavor("pro")) { //商用版不使用bugly初始化方法
            CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(appContext);
            strategy.setAppReportDelay(0);
            CrashReport.initCrashReport(appContext, "YOUR_BUGLY_APP_ID", false, strategy);
            String userName = AccountManager.getInstance().getUsername();
            try {
                Server server = AccountManager.getInstance().getServer();
                if (server != null) {
                    userName = userName + "*" + server.getEnterpriseId();
                    if (appContext != null && !TextUtils.isEmpty(server.getEnterpriseId())) {
                        CrashReport.setAppChannel(appContext, server.getEnterpriseId());
                    }
                }
            } catch (Exception e) {

            }
            if (userName != null && userName.length() > 0) {
                CrashReport.setUserId(userName);
            }
            Log.debug("AKApplication", "渠道 " + CrashReport.getAppChannel());
        }
    }

    public static void initLocalKey(Context content) {
        try {
            long lastTime = System.currentTimeMillis();
            String configFile = null;
            try {
                // The asset name is kept encoded and decoded at run time; a decode failure ends
                // initialisation with the key fields left null.
                configFile = new String(Base64Codec.decode("ZGJfMzNjZDczODVhNzRjNmMyOTA4NDI1NmY0NmM1NDk0Yzk="));
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            InputStream stream = content.getResources().getAssets().open(configFile);
            // Asset layout: 64-byte identity public key, 32-byte identity private key, 64-byte
            // signed public key, 32-byte signed private key, then 96-byte one-time records.
            byte[] idPublicKey = new byte[64];
            byte[] idPrivateKey = new byte[32];
            stream.read(idPublicKey, 0, 64);
            stream.read(idPrivateKey, 0, 32);
            Akeychat.E2EIDKey.Builder idKeyBuilder = Akeychat.E2EIDKey.newBuilder();
            idKeyBuilder.setPublicKey(ByteString.copyFrom(idPublicKey));
            idKeyBuilder.setPrivateKey(ByteString.copyFrom(idPrivateKey));
            e2eIdKey = idKeyBuilder.build();


            byte[] signedPublicKey = new byte[64];
            byte[] signedPrivateKey = new byte[32];
            stream.read(signedPublicKey, 0, 64);
            stream.read(signedPrivateKey, 0, 32);
            Akeychat.E2ESignedKey.Builder signedKeyBuilder = Akeychat.E2ESignedKey.newBuilder();
            signedKeyBuilder.setPublicKey(ByteString.copyFrom(signedPublicKey));
            signedKeyBuilder.setPrivateKey(ByteString.copyFrom(signedPrivateKey));
            e2eSignedKey = signedKeyBuilder.build();

            e2eOneTimeKeys = new ArrayList<>(16);
            byte[] oneTimeKeys = new byte[96];
            // Each 96-byte record is split into a 64-byte public and a 32-byte private key, so an
            // asset of 192 + 96 × N bytes yields N one-time keys.
            while (stream.read(oneTimeKeys, 0, 96) != -1) {
                Akeychat.E2EOneTimeKey.Builder oneTimeKeyBuilder = Akeychat.E2EOneTimeKey.newBuilder();
                byte[] oneTimePublicKey = new byte[64];
                byte[] oneTimePrivateKey = new byte[32];
                System.arraycopy(oneTimeKeys, 0, oneTimePublicKey, 0, 64);
                System.arraycopy(oneTimeKeys, 64, oneTimePrivateKey, 0, 32);
                oneTimeKeyBuilder.setPublicKey(ByteString.copyFrom(oneTimePublicKey));
                oneTimeKeyBuilder.setPrivateKey(ByteString.copyFrom(oneTimePrivateKey));
                e2eOneTimeKeys.add(oneTimeKeyBuilder.build());
            }
            stream.close();
        } catch (Exception e) {
            // Any I/O failure leaves the fields read so far in place; encrypt and decrypt then
            // return null as long as any key field is still null.
            e.printStackTrace();
        }
    }

    public static void initRootPath() {
        // No SD card root means ActionConstants.rootPath is set to null, and the directory steps
        // below use that value.
        String sdcardPath = FileUtil.getSDCardRootDirectory();
        if (sdcardPath == null) {
            ActionConstants.rootPath = null;
        } else {
            try {
                AccountManager accountMgr = AccountManager.getInstance();
                String rootPath = accountMgr.getRootPath();
                // First run: the current SD path is saved in AccountManager and used.
                if (rootPath == null) {
                    Log.i("AKApplication", "save sdcard path: " + sdcardPath);
                    accountMgr.setRootPath(sdcardPath);
                    ActionConstants.rootPath = sdcardPath;
                } else {
                    ActionConstants.rootPath = rootPath;
                    // When the saved path differs from the current one, the saved path wins unless
                    // it fails checkPathValid. Saved "/A", current "/B", "/A" invalid: "/B" is
                    // used for this run but "/A" stays saved.
                    if (!rootPath.equals(sdcardPath)) {
                        Log.i("AKApplication", "sdcard path " + sdcardPath + " has changed, the saved path is " +
                                rootPath);
                        if (!FileUtil.checkPathValid(rootPath)) {
                            ActionConstants.rootPath = sdcardPath;
                        }
                    } else {
                        Log.i("AKApplication", "sdcard path " + sdcardPath + " has been saved.");
                    }
                }
            } catch (Exception e) {
                AkeyChatUtils.logException(e);
            }
        }

        try {
            // Only logs the platform's external app directory; the result is not stored.
            File f = appContext.getExternalCacheDir().getParentFile();
            Log.i("AKApplication", "system api path is " + f.getPath());
        } catch (Exception e) {
            e.printStackTrace();
        }

        ActionConstants.asimDirectory = "/Android/data/com.view.asim.enterprise/.asim";
        try {
            // Stops before creating any directory when either global path is unavailable.
            if (FileUtil.getGlobalCachePath() == null || FileUtil.getGlobalLogPath() == null) {
                Log.w("AKApplication", "some dir is null:" + FileUtil.getGlobalCachePath());
                return;
            }
            // The app folder is rootPath plus the fixed asim directory; with a null rootPath the
            // string begins with "null".
            String asimRootPath = ActionConstants.rootPath + ActionConstants.asimDirectory;
            FileUtil.createDir(new File(asimRootPath));
            Log.i("AKApplication", "create asim folder:" + asimRootPath);

            String globalCachePath = FileUtil.getGlobalCachePath();
            if (!TextUtils.isEmpty(globalCachePath)) {
                File gcacheFile = new File(globalCachePath);
                FileUtil.createDir(gcacheFile);
            }

            String globalRrPath = FileUtil.getGlobalLogPath();

            if (!TextUtils.isEmpty(globalRrPath)) {
                File ccsFile = new File(globalRrPath);
                FileUtil.createDir(ccsFile);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            Log.w("AKApplication", "init root path encouter null pointer exception");
            // A failure while creating directories is shown to the user as a toast saying the SD
            // card is not mounted.
            EventBusHelper.sendEvent(ToastEventFactory.newToastEvent(R.string.sdcard_not_mount));
        }

    }

    public static void initZTStack() {
        try {
            String znConfigPath = FileUtil.getGlobalZTPath();
            Log.w("AKApplication", "Starting ZeroTier... " + znConfigPath);
            // ZeroTier expects a file named "planet" in its config directory; if it is missing, it
            // is copied from assets first.
            File configFile = new File(znConfigPath + "planet");

            if (!configFile.exists()) {
                Log.e("AKApplication", "planet config is not exist");
                String ztPath = FileUtil.getGlobalZTPath();
                if (!TextUtils.isEmpty(ztPath)) {
                    File gcacheFile = new File(ztPath);
                    FileUtil.createDir(gcacheFile);
                    copyZtPlanet();
                }
            }

            // Waits at most 60 × 50 ms = 3 s for the planet file to appear; without it ZeroTier is
            // not started.
            int maxLoop = 60;
            int loopCount = 0;
            while (!configFile.exists() && loopCount < maxLoop) {
                loopCount++;
                sleepMillis(50);
            }
            if (!configFile.exists()) {
                Log.d("AKApplication", "file is not exist ,path is " + configFile.getAbsolutePath());
                return;
            }
            // 用于监控ZeroTier网络是否已经可用
            ZtListener ztListener = AccountManager.getInstance().getZtListener();
            // A fresh listener is built when AccountManager has none, so start always receives a
            // non-null listener.
            if (ztListener == null) {
                ztListener = new ZtListener();
                Log.w("AKApplication", "re-create zt listener: " + ztListener);
            }
            // Starts only once per process and only when a physical network is available;
            // otherwise a later call can try again.
            if (NetworkUtils.isNetWorkAvailableInPhysical() && !hasInitZt) {
                setHasInitZt(true);
                // no log for low version
                if (Build.VERSION.SDK_INT <= 24) {
                    // Native logging is turned off on API 24 and lower.
                    ZeroTier.enable_log(0);
                }
                // Starts the ZeroTier node with the config path, the listener and the fixed port
                // 9994.
                ZeroTier.start(znConfigPath, ztListener, 9994);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isAppDebug() {
        return appDebug;
    }

    public static boolean isAppHadLogin() {
        return appHadLogin;
    }

    public static boolean isBnOffLine() {
        return bnOffLine;
    }

    public static boolean isCoreServiceRunning() {
        // Looks for AKCoreService running under the main process name. An instance in a different
        // pid is killed and the search goes on, so true means the service runs in this very
        // process.
        Context context = AppContextProvider.get();
        ActivityManager myManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningService = myManager.getRunningServices(Integer.MAX_VALUE);
        String serviceName = AKCoreService.class.getCanonicalName();
        String pkgName = context.getPackageName();
        for (int i = 0; i < runningService.size(); i++) {
            if (serviceName.equals(runningService.get(i).service.getClassName()) && runningService.get(i).process
                    .equals(pkgName)) {
                Log.i("AKApplication", "akcoreservice is init ?=" + AKCoreService.isInitialized + ",service pid is " + runningService
                        .get(i).pid + ",current process pid is "
                        + android.os.Process.myPid());
                if (runningService.get(i).pid != android.os.Process.myPid()) {
                    Log.e("AKApplication", "kill residual services");
                    android.os.Process.killProcess(runningService.get(i).pid);
                    continue;
                }
                return true;
            }
        }
        return false;
    }

    public static boolean isEMUI() {
        // A "huawei" value left by an earlier getPushType call is enough; otherwise the EMUI
        // version property must start with "EmotionUI".
        if ("huawei".equals(pushType)) {
            return true;
        }

        // 检测 ro.build.version.emui 系统属性
        String property = getProperty("ro.build.version.emui", "");
        return property.startsWith("EmotionUI");
    }

    public static boolean isFirstLogin() {
        return firstLogin;
    }

    public static boolean isFlyme() {

        // An empty build display id returns false; the lowercase check covers any spelling of
        // "flyme".
        String str = getProperty("ro.build.display.id", "");
        if (TextUtils.isEmpty(str)) {
            return false;
        } else {
            if (str.contains("flyme") || str.toLowerCase().contains("flyme")) {
                return true;
            }
        }
        return false;
    }


    public static boolean isMainActivityExist() {
        // True as soon as any tracked entry is a MainActivity; collected entries are skipped.
        List<WeakReference<Activity>> array = activityStack;
        if (array == null) {
            Log.w("AKApplication", "we check main activity exist,list is null");
            return false;
        }
        for (WeakReference<Activity> reference : array) {
            if (reference.get() instanceof MainActivity) {
                return true;
            }
        }
        Log.w("AKApplication", "main activity do not exist");
        return false;
    }

    public static boolean isMaskAppActivityExist() {
        List<WeakReference<Activity>> array = activityStack;
        if (array == null) {
            Log.w("AKApplication", "we check main activity exist,list is null");
            return false;
        }
        for (WeakReference<Activity> reference : array) {
            // The referent can be null when the activity was collected; MaskManager decides
            // whether each activity counts as a mask app activity.
            Activity activity = reference.get();
            if (MaskManager.Companion.getInstance().inAppActivities(activity)) {
                return true;
            }
        }
        Log.w("AKApplication", "mask launcher activity do not exist");
        return false;
    }

    public static boolean isNeedShowGuideView() {
        // 若旧版本中占存在，代表为升级安装，
        if (AccountManager.getInstance().getOldAppVersionFromSharedPref() != 0) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isNeedShowSettingDialog() {
        // Stored version 120 with current code 125 gives true. A failed version lookup gives -1,
        // so the dialog is not shown.
        return AccountManager.getInstance().getPreVer4SettingDialogFromSP() < getAppVersionCode();
    }

    public static boolean isNeedTimerToFindID() {
        return needTimerToFindId;
    }

    /**
     * 判断某个服务是否正在运行的方法，并结束其他进程中残留的该服务
     *
     * @param serviceClassName 服务类名
     * @return 是否在当前进程中运行
     */
    public static boolean isServiceRunning(String serviceClassName) {
        // Same rules as isCoreServiceRunning for any service class name: copies in other pids are
        // killed and true means the service runs in this process.
        Context context = AppContextProvider.get();
        ActivityManager myManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningService = myManager
                .getRunningServices(Integer.MAX_VALUE);
        String pkgName = context.getPackageName();
        for (int i = 0; i < runningService.size(); i++) {
            if (serviceClassName.equals(runningService.get(i).service.getClassName()) && runningService.get(i).process
                    .equals(pkgName)) {
                Log.i("AKApplication", "akcoreservice is init ?=" + AKCoreService.isInitialized + ",service pid is " + runningService
                        .get(i).pid + ",current process pid is "
                        + android.os.Process.myPid());
                if (runningService.get(i).pid != android.os.Process.myPid()) {
                    Log.e("AKApplication", "kill residual services");
                    android.os.Process.killProcess(runningService.get(i).pid);
                    continue;
                }
                return true;
            }
        }
        return false;
    }

    public static boolean isX86() {
        // "i686", or any value containing "x86" such as "x86_64", counts as x86; a null
        // architecture counts as not x86.
        String cpu = getCPUArchecture();
        if (cpu == null) {
            return false;
        }
        return cpu.equals("i686") | cpu.contains("x86");
    }

    public static boolean issNeedShowAppLock() {
        return needShowAppLock;
    }

    /**
     * 按当前系统语言更新应用配置，台湾/HW地区使用香港繁体
     */
    private void updateLocale() {
        // Runs on every activity creation. On API 24 and above the default LocaleList is pinned to
        // the first configured locale before the check.
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        Locale locale;
        if (Build.VERSION.SDK_INT >= 24) {
            locale = configuration.getLocales().get(0);
            LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);
            getApplicationContext().createConfigurationContext(configuration);
        } else {
            locale = configuration.locale;
        }
        // Returns early when the current language equals the stored value, so the remap below is
        // skipped in that case.
        if (locale.getLanguage().equals(language)) {
            return;
        }
        // Country "TW" or "HW" is replaced by zh-HK, and the country code is kept in language.
        if (locale.getCountry().equalsIgnoreCase("HW") | locale.getCountry().equalsIgnoreCase("TW")) {
            language = locale.getCountry();
            Locale hongKongLocale = new Locale("zh", "HK");
            configuration.setLocale(hongKongLocale);
            configuration.locale = hongKongLocale;
        }
        // Writes the possibly changed configuration back into the application resources.
        resources.updateConfiguration(configuration, displayMetrics);
    }

    public static void joinBoxNet(long networkId) {

        // Blocks the caller while it waits, so it must not run on the main thread.
        Log.w("AKApplication", "joining network " + Long.toHexString(networkId) + "..." + networkId);

        ZtListener ztListener = AccountManager.getInstance().getZtListener();
        Log.w("AKApplication", "zt listener: " + ztListener);
        try {
            ZeroTier.join(networkId);
            Log.w("AKApplication", "waiting for network " + Long.toHexString(networkId) + " ready...");
            // Waits at most 300 × 50 ms = 15 s for the listener to report the network ready.
            int maxLoop = 300;
            int loopCount = 0;
            while (!ztListener.isNetworkReady(networkId) && loopCount < maxLoop) {
                loopCount++;
                sleepMillis(50);
            }
            Log.w("AKApplication", "network " + Long.toHexString(networkId) + " ready.");
            // The id is recorded as current after the wait, whether the network became ready or
            // the wait timed out.
            ztListener.currentNetworkId = networkId;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void clearNotices(String res) throws Exception {
        // Clears app notifications, then the Mi push tray outside the "pro" flavor, then the
        // launcher badge.
        Context ctx = AppContextProvider.get();
        NotifyManager.getInstance().clearAllMessageNotify();
        if (!FlavorConfigKt.isFlavor("pro")) {
            MiPushClient.clearNotification(ctx);
        }
        BadgeManager.getSingleton().clearBadge(ctx);
    }

    private static void copyZtPlanet() {
        // The asset is written as "planet" in the ZeroTier path, the same file initZTStack waits
        // for.
        InputStream in = null;
        try {
            AssetManager assetManager = AppContextProvider.get().getAssets();
            String fileName = "planet_boxtalk";
            in = assetManager.open(fileName);
            FileUtil.copyFile(in, FileUtil.getGlobalZTPath() + "planet");
            Log.d("AKApplication", "copyZtPlanet:" + fileName);
        } catch (IOException e) {
            Log.d("AKApplication", "error is " + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void enterBackground() {
        // Sets the background uptime, posts a sticky leave event with the configured leave time,
        // ends the login checkpoint, and marks that the lock is needed. appInBackground is set
        // last.
        try {
            Log.i("AKApplication", "we think our app into background");
            backgroundTime = SystemClock.uptimeMillis();
            EventBusHelper.sendEventStick(new LeaveTimeEvent(true, AKCAppConfiguration.INSTANCE.leaveTime()));
            AKCCheckPoint.endCheckAction("CHECKPOINT_LOGIN");
            setIsNeedShowAppLock(true);
            appInBackground = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void enterForeground() {
        // Resets the background uptime and posts a sticky return event; the caller clears
        // appInBackground before calling this.
        try {
            Log.i("AKApplication", "we think our app into foreground");
            backgroundTime = 0;
            EventBusHelper.sendEventStick(new LeaveTimeEvent(false, AKCAppConfiguration.INSTANCE.leaveTime()));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void moveTaskToForeground() {
        // No-op when already in the foreground.
        if (!appInBackground) {
            Log.w("AKApplication", "is run in foreground");
            return;
        }
        Context context = AppContextProvider.get();
        if (context == null) {
            Log.w("AKApplication", "current context is null");
            return;
        }
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first 5 running tasks are checked; among those whose top activity belongs to
        // this package the last one is moved to the front together with the home task.
        List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(5);
        ActivityManager.RunningTaskInfo appTask = null;
        for (ActivityManager.RunningTaskInfo taskInfo : runningTasks) {
            if (taskInfo.topActivity.getPackageName().equals(context.getPackageName())) {
                appTask = taskInfo;
            }
        }
        if (appTask != null) {
            activityManager.moveTaskToFront(appTask.id, ActivityManager.MOVE_TASK_WITH_HOME);
        }
    }

    /**
     * finish所有不是当前activity的activity
     */
    private void finishOtherActivities(Activity activity) {
        // Called when a MainActivity is created, before it is added to the list, so every earlier
        // tracked activity is finished; the identity check skips the new activity if it is already
        // present.
        List<WeakReference<Activity>> activitiesArray = new ArrayList<>(activityStack);
        if (activitiesArray.size() > 0) {
            for (WeakReference<Activity> reference : activitiesArray) {
                Activity other = reference.get();
                if (other != activity) {
                    other.finish();
                }
            }
        }
    }

    private static String getUmengChannel() {
        // Reads the "UMENG_CHANNEL" metadata as text first. Numeric manifest values are stored as
        // ints, so 5 gives "5"; a missing key gives 0, and "0" or empty maps to the built-in
        // default.
        String channel = null;
        try {
            BaseBundle metaData = AppContextProvider.get().getPackageManager().getApplicationInfo(getAsimPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            channel = metaData.getString("UMENG_CHANNEL");
            if (channel == null) {
                channel = "" + metaData.getInt("UMENG_CHANNEL");
                Log.i("AKApplication", "we get app channel is:" + channel);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return TextUtils.isEmpty(channel) || "0".equals(channel) ? "app.example" : channel;
    }

    public static boolean removeAndCloseTransitionActivity() {
        // Finishes and removes only the first TransitionActivity; it returns right after the
        // removal, so the loop never continues over a changed list.
        List<WeakReference<Activity>> activitiesList = getActivityList();
        if (activitiesList == null) {
            return false;
        }
        for (WeakReference<Activity> activityWeakReference : activitiesList) {
            if (activityWeakReference.get() instanceof TransitionActivity) {
                activityWeakReference.get().finish();
                return activitiesList.remove(activityWeakReference);
            }
        }
        return false;
    }

    private static boolean hasAgreedPrivacy() {
        // Tri-state cache: -1 means the preference has not been read, 1 agreed, 0 refused. After
        // the first read the preference is not checked again unless privacyAgreedState is set
        // directly.
        if (privacyAgreedState == -1) {
            boolean hasAgreed = appContext.getSharedPreferences("agree_privacy", Context.MODE_PRIVATE).getBoolean
                    ("agree_privacy", false);
            Log.i("AKApplication", "PrivacyPolicy.AGREE_PRIVACY is " + hasAgreed);
            privacyAgreedState = hasAgreed ? 1 : 0;
            return privacyAgreedState == 1;
        } else {
            return privacyAgreedState == 1;
        }
    }

    private static void initRootPathAndStart(Long res) throws Exception {
        // The root path is set before TaskStarter starts, so started tasks see
        // ActionConstants.rootPath already filled.
        initRootPath();
        TaskStarter.getInstance().start();
    }

    private static boolean removeActivity(Activity activity) {
        // Matches by identity, removes the first match, and returns right after the removal.
        List<WeakReference<Activity>> activitiesArray = getActivityList();
        if (activitiesArray == null) {
            return false;
        }
        for (WeakReference<Activity> weakReference : activitiesArray) {
            if (activity == weakReference.get()) {
                return activitiesArray.remove(weakReference);
            }
        }
        return false;
    }

    public static void setAppHadLogin(boolean appHadLogin) {
        AKApplication.appHadLogin = appHadLogin;
    }

    public static void setBnOffLine(boolean bnOffLine) {
        AKApplication.bnOffLine = bnOffLine;
    }

    public static void setCheckedAuthInfo(boolean checkedAuthInfo) {
        AKApplication.checkedAuthInfo = checkedAuthInfo;
    }

    public static void setFirstLogin(boolean firstLogin) {
        AKApplication.firstLogin = firstLogin;
    }

    public static void setHasInitZt(boolean hasInitZt) {
        AKApplication.hasInitZt = hasInitZt;
    }

    public static void setIsNeedShowAppLock(boolean needShowAppLock) {
        AKApplication.needShowAppLock = needShowAppLock;
    }

    public static void setNeedTimerToFindID(boolean needTimerToFindID) {
        needTimerToFindId = needTimerToFindID;
    }

    public static void setsCurrentChatUser(String currentChatUser) {
        AKApplication.currentChatUser = currentChatUser;
    }

    static void sleepMillis(int millis) {
        try {
            // An interrupt is logged and ignored, so the polling loops that call this keep going.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void startCoreService() {
        AkeyChatUtils.startAKCoreService(this);
    }

    public void addActivity(Activity activity) {
        // New activities go to the end, so the last entry is the top of the stack.
        activityStack.add(new WeakReference<>(activity));
        Log.i("AKApplication", "check activity list size:" + activityStack.size());
    }

    @Override
    @SuppressLint("CheckResult")
    protected void attachBaseContext(Context base) {
        // The base context is attached before hasAgreedPrivacy, because that method reads
        // SharedPreferences through appContext.
        super.attachBaseContext(base);
        if (hasAgreedPrivacy()) {
            String progressName = getProgressName(base);
            long mMDexTime = System.currentTimeMillis();
            // MMKV, the crash handler and AppContextProvider are set up before the process check,
            // so helper processes get them too.
            Reflection.unseal(this);
            MMKV.initialize(base);
            long multiDexTime = System.currentTimeMillis() - mMDexTime;
            Log.i("AKApplication", "check multi-dex install time,time diff:" + multiDexTime);
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
            AppContextProvider.getInstance().init(this);
            // A process name containing ":" marks a helper process, which only starts crash
            // reporting and skips keys and root-path setup.
            if (!TextUtils.isEmpty(progressName) && progressName.contains(":")) {
                Log.w("AKApplication", "other progress do not continue:" + progressName);
                initBugly();
                return;
            }
            // Local keys are loaded synchronously on the main thread, so they are ready before any
            // activity starts.
            initLocalKey(this);
            // A zero-delay timer on the io scheduler moves root-path setup and TaskStarter off the
            // main thread.
            Observable<Long> observable = Observable.timer(0, TimeUnit.MILLISECONDS, Schedulers.io());
            observable.subscribe(res -> initRootPathAndStart(res));

            RxJavaPlugins.setErrorHandler(AkeyChatUtils::logException);
        }
        // Callbacks are registered even without consent; each callback checks consent again and
        // returns early.
        registerLifecycleCallbacks();
    }

    public void disconnectXmppRelatedAndMiPush() {
        // Push is unregistered first, then any active unstable chat is cancelled, then the XMPP
        // connection is destroyed.
        AKPushManager.Companion.getInstance().unregisterPush();
        if (UnstableChatManager.getIntance().getmActiveUnstableChatID() != null && UnstableChatManager.getIntance()
                .getmActiveUnstableChatJID() != null) {
            Jid remoteJid = UserManager.getJid(UnstableChatManager.getIntance().getmActiveUnstableChatJID());
            // The peer is sent a system message whose body is the active chat id, with message
            // type "launch_unstablechat_cancle" and the current full date; it is issued before the
            // connection is torn down.
            Message msg = new Message(remoteJid);
            msg.setBody(UnstableChatManager.getIntance().getmActiveUnstableChatID());
            msg.setFrom(UserManager.getJid(UserManager.getInstance().getUserMe().getJID()));
            MessageManager.addProperty(msg, "message.prop.type", "message.prop.type.sys");
            MessageManager.addProperty(msg, "message.prop.sys.msgtype", "launch_unstablechat_cancle");
            MessageManager.addProperty(msg, "message.prop.time", DateUtils.getFullDate(DateUtils.getCurDateLong()));
            new SendUnstableChatCtrlHandler(msg).execute();
        }
        XMPPConnectionManager.Companion.getInstance().destroy(false);
    }

    /**
     * 退出以及切换企业后需要finish相关activity
     */
    public void doPreparedWorkBeforeExit(int cmd, Activity currentActivity) {
        // The status code from finishActivityForExitOrClearStack is discarded.
        finishActivityForExitOrClearStack(cmd, currentActivity);
    }

    public int finishActivityForExitOrClearStack(int cmd, Activity currentActivity) {
        // Takes a snapshot of the referents, so finishing activities does not disturb the loop.
        List<Activity> activitiesArray = new ArrayList<>(activityStack.size());
        for (WeakReference<Activity> aActivityStack : activityStack) {
            Activity tveCur1 = aActivityStack.get();
            activitiesArray.add(tveCur1);
        }
        // cmd 1 keeps currentActivity; 2, 4 and 8 keep MainActivity; 16, 17 and 18 finish
        // everything; 3 and 19 keep UserConflictActivity; 6 keeps ModifyPasswordActivity. Handled
        // commands return 0, and any other value such as 5 returns -1 without finishing anything.
        switch (cmd) {
            case 1: {
                for (Activity acaActivity : activitiesArray) {
                    if (acaActivity == currentActivity) {
                        continue;
                    }
                    Log.i("AKApplication", "finish activity:" + (acaActivity.getLocalClassName()) + ",list size:" +
                            activitiesArray.size());
                    acaActivity.finish();
                }
                return 0;
            }
            case 2:
            case 8: {
                for (Activity acaActivity : activitiesArray) {
                    if (acaActivity instanceof MainActivity) {

                    } else {
                        Log.i("AKApplication", "finish activity:" + (acaActivity.getLocalClassName()) + ",list size:" +
                                activitiesArray.size());
                        acaActivity.finish();
                    }
                }
                return 0;
            }
            case 4: {
                for (Activity acaActivity : activitiesArray) {
                    if (acaActivity instanceof MainActivity) {

                    } else {
                        Log.i("AKApplication", "finish activity:" + (acaActivity.getLocalClassName()) + ",list size:" +
                                activitiesArray.size());
                        acaActivity.finish();
                    }
                }
                return 0;
            }
            case 16:
            case 17:
            case 18: {
                for (Activity acaActivity : activitiesArray) {
                    Log.i("AKApplication", "clear activity:" + (acaActivity.getLocalClassName()) + ",list size:" +
                            activitiesArray.size());
                    acaActivity.finish();
                }
                return 0;
            }
            case 3:
            case 19: {
                for (Activity acaActivity : activitiesArray) {
                    if (acaActivity instanceof UserConflictActivity) {

                    } else {
                        Log.i("AKApplication", "finish activity:" + (acaActivity.getLocalClassName()) + ",list size:" +
                                activitiesArray.size());
                        acaActivity.finish();
                    }
                }
                return 0;
            }

            case 6: {
                for (Activity acaActivity : activitiesArray) {
                    if (acaActivity instanceof ModifyPasswordActivity) {

                    } else {
                        Log.i("AKApplication", "finish activity:" + (acaActivity.getLocalClassName()) + ",list size:" +
                                activitiesArray.size());
                        acaActivity.finish();
                    }
                }
                return 0;
            }
        }
        return -1;
    }

    public long getRightTime() {
        // Falls back to the device clock until internet time has been set up.
        if (internetTimeManager == null) {
            return DateUtils.getCurDateLong();
        }
        return internetTimeManager.getRightTime();
    }

    public Activity getStackTopActivity() {
        // Walks from newest to oldest and returns the first live, non-finishing activity; [A, B
        // finishing] returns A.
        List<WeakReference<Activity>> activitiesArray = new ArrayList<>(activityStack);
        for (int i = activitiesArray.size() - 1; i >= 0; i--) {
            WeakReference<Activity> reference = activitiesArray.get(i);
            Activity at = reference.get();
            if (at != null && !at.isFinishing()) {
                Log.i("AKApplication", "Top Activity name is" + at.toString());
                return at;
            }
        }
        // If every entry is collected or finishing, the newest referent is returned anyway, which
        // may be null; an empty stack returns null.
        return activitiesArray.isEmpty() ? null : activitiesArray.get(activitiesArray.size() - 1).get();
    }

    public void initInternetTime(long internetTime) {
        // Creates the manager on demand, so internet time can be set before initAsync has run.
        if (internetTimeManager == null) {
            internetTimeManager = InternetTimeManager.getInstance();
        }
        internetTimeManager.initInternetTime(internetTime);
    }

    public boolean isActivitiesDestroyedExceptForActivity(Activity currentActivity) {
        try {
            // An empty stack returns true; any exception while checking returns false.
            for (WeakReference<Activity> reference : activityStack) {
                Activity activity = reference.get();
                if (activity != null) {
                    Log.i("AKApplication", "local class:" + activity.getLocalClassName());
                } else {
                    Log.w("AKApplication", "activity is null");
                }
                if (activity == currentActivity) {
                    continue;
                }
                if (!isActivityDestroyed(activity)) {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean isActivitiesDestroyedExceptMainActivity() {
        try {
            for (WeakReference<Activity> reference : activityStack) {
                if (reference.get() instanceof MainActivity) {
                    continue;
                }
                // Collected entries count as destroyed; only live activities that are not
                // MainActivity are checked.
                if (!isActivityDestroyed(reference.get())) {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean isActivitiesDestroyedExceptUserConflictActivity() {
        try {
            for (WeakReference<Activity> reference : activityStack) {
                if (reference.get() instanceof UserConflictActivity) {
                    continue;
                }
                // Same check as above, skipping UserConflictActivity instead of MainActivity.
                if (!isActivityDestroyed(reference.get())) {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean isActivityDestroyed(Activity activity) {
        // A null activity, such as a collected weak-reference referent, counts as destroyed.
        if (activity == null) {
            return true;
        }
        Log.i("AKApplication", "activity:" + activity.getLocalClassName());
        if (activity.isDestroyed()) {
            return true;
        }
        return false;
    }

    public boolean isInternetTimeRight() {
        // False while the manager has not been created.
        return internetTimeManager != null && internetTimeManager.isInternetTimeRight();
    }

    @Override
    @SuppressLint("CheckResult")
    public void onCreate() {
        super.onCreate();

        // The consent value is read once here and shared by the whole method.
        boolean hasAgreedPrivacy = hasAgreedPrivacy();
        int type = 0;
        // Below API 24 the language chosen in the app's own "choose_lan" preference is applied;
        // newer versions use 0.
        if (Build.VERSION.SDK_INT < 24) {
            type = appContext.getSharedPreferences("choose_lan", MODE_PRIVATE).getInt("choose_lan",
                    0);
        }
        if (hasAgreedPrivacy) {
            FileUtil.initAppLanguage(this, type);
            ViewTarget.setTagId(R.id.glide_tag_id);
            String progressName = getProgressName(this);
            Log.i("AKApplication", "0:" + getCPUArchecture() + ",android v:" + Build.VERSION.SDK_INT
                    + ",version is :" + Build.VERSION.RELEASE);
            // The push-service process only refreshes pushType through getPushType, so the result
            // of the comparison is unused. The PDF preview process only sets up AutoSize, and the
            // leak-detection process stops here.
            if (!TextUtils.isEmpty(progressName) && progressName.endsWith(":pushservice")) {
                Log.w("AKApplication", "other progress do not continue:" + progressName);
                "huawei".equals(getPushType());
                return;
            } else if (progressName != null && progressName.endsWith(":pdfPreview")) {
                AutoSize.initCompatMultiProcess(this);
                return;
            } else if (progressName != null && progressName.endsWith(":leakcanary")) {
                Log.w("AKApplication", "leack cannary process");
                return;
            }
            Log.i("AKApplication", "we get progress name:" + progressName + ",check test bytes:" + LanguageManager
                    .bytesToBinaryString(new byte[]{(byte) 0xff, 0b00110000, 0b01001111, (byte) 0b11110000}, true));

            // From here on only the main process runs: it marks creation, starts the core service,
            // and moves heavy setup to initAsync.
            appCreated = true;
            AkeyChatUtils.checkTimeDiff(System.currentTimeMillis() - launchTime, "from application init and application "
                    + "create start");
            Log.i("AKApplication", "akcoreservice is running " + isCoreServiceRunning());
            startCoreService();
            // A zero-delay timer on a new thread runs initAsync right away without blocking
            // onCreate.
            Observable<Long> observable = Observable.timer(0, TimeUnit.SECONDS, Schedulers.newThread());

            observable.subscribe(res -> initAsync(res));

            // The first tick comes one hour after start, then every hour; the subscription is
            // never disposed and lives as long as the process.
            Observable<Long> interval = Observable.interval(1, 1, TimeUnit.HOURS);
            interval.subscribe(new BaseObserver<Long>() {
                @Override
                public void onNext(@NonNull Long value) {
                    final AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
                    if (alarmMgr == null) {
                        Log.w("AKApplication", "alar mgr is null");
                        return;
                    }
                    Intent alarmIntent = new Intent(getApplicationContext(), KeepLiveReceiver.class);
                    // FLAG_IMMUTABLE is added on API 23 and above; older releases only get
                    // FLAG_UPDATE_CURRENT.
                    int KeepLiveFlag = Build.VERSION.SDK_INT >= 23 ? PendingIntent
                            .FLAG_UPDATE_CURRENT |
                            PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
                    // Request code 0 and the same receiver intent give an equal PendingIntent on
                    // each tick, so cancel removes the alarm set on the previous tick.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, alarmIntent,
                            KeepLiveFlag);
                    // First trigger 5 s after now on the elapsed-realtime clock, then repeating
                    // every 5 s.
                    long triggerAtMillis = SystemClock.elapsedRealtime() + 5000;
                    try {
                        alarmMgr.cancel(pendingIntent);
                        // Blocks the timer thread for 1 s between cancel and re-arm, not the main
                        // thread.
                        Thread.sleep(1000);
                        if (Build.VERSION.SDK_INT >= 23) {
                            alarmMgr.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMillis,
                                    pendingIntent);
                        }
                        alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMillis, 5 * 1000,
                                pendingIntent);
                    } catch (Exception e) {
                        Log.e("AKApplication", "initKeepAliveAlarm alarmMgr set error , " + e.getMessage());
                    }
                    Log.debug("AKApplication", "initKeepAliveAlarm success");
                }
            });
            Log.setLogLevel(6);
            AkeyChatUtils.checkTimeDiff(System.currentTimeMillis() - launchTime, "from application init and application "
                    + "create over");
        }

        // Runs even without privacy consent, because screen sizing is needed for the consent UI as
        // well.
        Log.i("AKApplication", ScreenInfoUtils.getScreenInfo(this));
        int w = ScreenInfoUtils.getScreenWidth(this);
        int h = ScreenInfoUtils.getScreenHeight(this);
        // Screens that are wide for their height switch AutoSize to height-based scaling:
        // 1080×1920 gives 1404 < 1920 and keeps width; 1200×1500 gives 1560 > 1500 and switches to
        // height.
        if (w * 1.30 > h) {
            Log.i("AKApplication", "AutoSizeConfig use screen height");
            boolean isBaseOnWidth = false;//Base on design draft screen's height.
            AutoSizeConfig.getInstance().setBaseOnWidth(isBaseOnWidth);
        }
    }

    private void initAsync(Long res) throws Exception {
        // Root path comes first, then time, sizing, AB-key support, config, logging, crash
        // reporting, image loader, sharing, push and memory logging.
        initRootPath();
        internetTimeManager = InternetTimeManager.getInstance();
        setupAutoSize();
        final AccountManager accountMgr = AccountManager.getInstance();
        accountMgr.setSupportABKey(BaseABKey.isSupportABKey(this));
        initAppConfig();
        initAppDebug();
        initAkLogUtil();
        initBugly();
        initImageLoader();
        ShareHelper.initSocializeSharePlatform();
        AKPushManager.Companion.getInstance().initPush();
        printMemoryInfo(this);
        Log.i("AKApplication", "application is debug :" + AKApplication.appDebug);
        Log.i("AKApplication", "akeychat version : " + AccountManager.getInstance()
                .getVersion() + ",numbercode:" + AKApplication
                .getAppVersionCode());
        initHook();
        // Old files are cleared at most once per 24 × 60 × 60 × 1000 = 86,400,000 ms, measured
        // with corrected time; the check time is saved before the clean-up runs.
        if ((DateUtils.getRightTime() - accountMgr.getCheckCacheTime()) >= 24 * 60 * 60 * 1000) {
            accountMgr.setCheckCacheTime(DateUtils.getRightTime());
            FileUtil.clearOutTimeFile();
        }
    }

    private void initHook() {
    }

    private void initImageLoader() {
        // Loader threads run at priority NORM_PRIORITY - 2, which is 3. LIFO order loads the most
        // recently requested images first, and each image is kept in memory in one size only.
        ImageLoaderConfiguration.Builder builder =
                new ImageLoaderConfiguration
                        .Builder(this.getApplicationContext())
                        .threadPriority(Thread.NORM_PRIORITY - 2)
                        .denyCacheImageMultipleSizesInMemory()
                        .discCacheFileNameGenerator(new ImageFileNameGenerator())
                        .tasksProcessingOrder(QueueProcessingType.LIFO);

        // Always false here, because initAppDebug sets debug mode to false.
        if (isAppDebug()) {
            builder.writeDebugLogs();
        }
        ImageLoaderConfiguration config = builder.build();

        ImageLoader.getInstance().init(config);
    }

    /**
     * AutoSize框架不适配sp单位
     */
    private void setupAutoSize() {
        // Only dp-based sizes are scaled by AutoSize; sp text sizes are left to the system.
        AutoSizeConfig.getInstance().getUnitsManager()
                .setSupportSP(false);
    }

    public static void printMemoryInfo(Context context) {
        if (context == null) {
            Log.w("AKApplication", "context is null");
            return;
        }
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .getMemoryInfo(memoryInfo);
        // Byte counts are divided by 1024 × 1024 to get MB, truncating: 3,500,000,000 bytes shows
        // as 3337 MB.
        Log.w("AKApplication", "check current memory info,total:" + (memoryInfo.totalMem / (1024 * 1024)) + " MB," +
                "available:" + (memoryInfo.availMem / (1024 * 1024)) + " MB");

        Runtime runtime = Runtime.getRuntime();
        long usedMemInMB = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);
        long maxHeapSizeInMB = runtime.maxMemory() / (1024 * 1024);
        // Available heap is the max heap minus what is used now: max 256 MB with 100 MB used gives
        // 156 MB.
        long availHeapSizeInMB = maxHeapSizeInMB - usedMemInMB;
        Log.w("AKApplication", "available heap size:" + availHeapSizeInMB + " MB,max:" + maxHeapSizeInMB + " MB,used:" +
                usedMemInMB + " MB");

        if (Build.VERSION.SDK_INT >= 26) {
            long nativeHeapSize = Debug.getNativeHeapSize();
            long nativeHeapFreeSize = Debug.getNativeHeapFreeSize();
            long usedSize = nativeHeapSize - nativeHeapFreeSize;
            // Percent of native heap in use: size 200 MB with 50 MB free gives 150 MB used, 75
            // percent.
            long usedPer = 100 * usedSize / nativeHeapSize;
            Log.w("AKApplication", "check native heap,native-size:" + (nativeHeapSize / (1024 * 1024)) + " MB,free:"
                    + (nativeHeapFreeSize / (1024 * 1024)) + " MB,use:" + (usedSize / (1024 * 1024)) + " MB,percent:" +
                    usedPer);
        }
    }

    private void registerLifecycleCallbacks() {
        // A new tracker replaces the field; lock flags and the foreground count start from zero.
        lifecycleTracker = new ActivityLifecycleTracker();
        registerActivityLifecycleCallbacks(lifecycleTracker);
    }

    @Override
    @SuppressLint("NewApi")
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only logs the trim level; no cache is released here.
        Log.i("AKApplication", "level :" + level);
    }

    public static boolean judgeCalculator() {
        // Always returns false.
        return false;
    }

    class ActivityLifecycleTracker implements ActivityLifecycleCallbacks {
        /**
         * foregroundCount is started activities minus stopped ones; pendingAppLock is set on
         * return from the background; forceAppLock is set through forceShowLock.
         */
        int foregroundCount = 0;
        boolean pendingAppLock = false;
        boolean forceAppLock = false;

        /**
         * start core service
         */
        private static void startCoreServiceForActivity(Activity activity, Long res) throws Exception {
            // Runs on the io scheduler from onActivityStarted when the service was not found in
            // this process.
            AkeyChatUtils.startAKCoreService(activity.getApplicationContext());
        }

        private void applyFontScale(Activity activity) {
            if (activity instanceof BaseActivity) {
                // Only BaseActivity subclasses get the user's saved font scale; it is applied on
                // create and on every start.
                float scale = AccountManager.getInstance().getFontSize();
                ((BaseActivity) activity).getIBaseActivity().useAKTextScale(scale);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // StartActivity is never tracked. A new MainActivity first finishes all other tracked
            // activities, then locale and font are applied and the activity is added.
            if (hasAgreedPrivacy()) {
                if (activity instanceof StartActivity) {
                    return;
                }
                boolean mainActivity = activity instanceof MainActivity;
                Log.i("AKApplication", activity.getLocalClassName() + ",is main:" + mainActivity);
                if (mainActivity) {
                    finishOtherActivities(activity);
                }
                updateLocale();
                applyFontScale(activity);
                addActivity(activity);
            }
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
            if (!hasAgreedPrivacy()) {
                return;
            }
            // StartActivity was never added, so nothing is removed for it.
            if (activity instanceof StartActivity) {
                return;
            }
            AccountManager.getInstance().dismissPermissionDialog();
            // The weak reference is removed here, which keeps the activity list in step with live
            // activities.
            boolean result = AKApplication.removeActivity(activity);
            Log.i("AKApplication", "activity destroyed:" + activity.getLocalClassName() + ",ret:" + result);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (!hasAgreedPrivacy()) {
                return;
            }
            if (activity instanceof StartActivity) {
                return;
            }
            AccountManager.getInstance().dismissPermissionDialog();
            // The lock flag is read before the login check; without login no lock logic runs and
            // the permission dialog is not shown again.
            boolean lock = AKApplication.issNeedShowAppLock();
            if (!AKApplication.isAppHadLogin()) {
                Log.w("AKApplication", "not login do not continue\'");
                return;
            }
            Log.i("AKApplication", "check on-resume:" + pendingAppLock + "," + lock + ",force:" + forceAppLock +
                    ",is locking:" + AKApplication.isLocking);
            // Priority: a pending lock from a background return comes first; then a forced lock
            // when a call screen resumes; then an ongoing lock. Otherwise the content is made
            // visible again.
            if (pendingAppLock && lock) {
                AKeyManager.getInstance()
                        .runInBackgroundStartLock(activity);
                pendingAppLock = false;
            } else {
                if (forceAppLock && (activity instanceof CallActivity || activity instanceof ThreeTeeCallActivity ||
                        activity instanceof UnStableInCallScreen)) {
                    forceAppLock = false;
                    AKeyManager.getInstance()
                            .runInBackgroundStartLock(activity);
                } else {
                    if (isLocking) {
                        AKeyManager.getInstance().runInBackgroundStartLock(activity);
                    } else {
                        activity.getWindow().getDecorView().getRootView().findViewById(android.R.id.content)
                                .setVisibility(View.VISIBLE);
                        FrameLayout contentView = (FrameLayout) activity.getWindow().getDecorView()
                                .getRootView()
                                .findViewById(android.R.id.content);
                        // When the content frame holds two or more children, only the child at
                        // index 1 is removed, one per resume.
                        if (contentView.getChildCount() >= 2) {
                            contentView.removeViewAt(1);
                        }
                    }
                }
            }
            // A pending permission dialog is shown again on the activity that just resumed.
            if (AccountManager.permissionDialog != null) {
                AkeyChatUtils.showDialog(AccountManager.permissionDialog, activity);
            }
        }

        @Override
        @SuppressLint("CheckResult")
        public void onActivityStarted(Activity activity) {
            if (!hasAgreedPrivacy()) {
                return;
            }
            if (activity instanceof StartActivity) {
                return;
            }
            // Only activities passing the consent and StartActivity checks are counted, matching
            // the decrement in onActivityStopped.
            applyFontScale(activity);
            ++foregroundCount;
            boolean coreServiceRunning = AKApplication.isCoreServiceRunning();
            Log.i("AKApplication", "activity started:" + activity.getLocalClassName() + ",count:" + foregroundCount +
                    ",is akcoreservice" + " " + "running:" +
                    coreServiceRunning);
            // The service restart runs on the io scheduler so the start callback does not block.
            if (!coreServiceRunning) {
                Observable<Long> observable = Observable.timer(0, TimeUnit.MILLISECONDS, Schedulers.io());
                observable.subscribe(res -> startCoreServiceForActivity(activity, res));
            }
            Log.i("AKApplication", "activity name is " + com.darkempire78.opencalculator.MainActivity.class.getName() +
                    "," + activity.getLocalClassName());

            boolean isAppHadLogin = AKApplication.isAppHadLogin();
            boolean isBackground = appInBackground;
            boolean clearedNotices = false;
            // A start while in the background switches the app to the foreground, unless the
            // activity is UserConflictActivity. It resets failed logins, clears notices and sends
            // the foreground event.
            if (isBackground && !(activity instanceof UserConflictActivity)) {
                AKApplication.appInBackground = false;// 更新为前端显示

                XMPPConnectionManager.Companion.getInstance().resetLoginFailedTimes();
                AKApplication.clearAllNotices();
                AKApplication.enterForeground();
                if (AKApplication.isAppHadLogin()) {
                    XMPPConnectionManager.Companion.getInstance().forceStartPing();
                    // On API 23 and below, the VFT cache directory is deleted on the io scheduler
                    // when the app returns to the foreground.
                    if (android.os.Build.VERSION.SDK_INT <= 23) {
                        Observable<Object> observable = Observable.just("").map(new
                                Function<String, Object>() {
                                    @Override
                                    public Object apply(@NonNull String res) throws Exception {
                                        FileUtil.deleteFile(FileUtil.getGlobalCacheVftPath());
                                        return res;
                                    }
                                });
                        observable.subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe();
                    }
                    // With an active connection, no call screen starting and no floating call
                    // window, an ongoing call is brought back: conference calls reopen the call
                    // screen, others go through the VoIP message check.
                    if (XMPPConnectionManager.Companion.getInstance().isEffective() && !(activity instanceof CallActivity)
                            && VoIpManager.getInstance().getmFloatLayout() == null) {
                        SipCall mCurrentCall = VoIpManager.getInstance().getmCurrentCall();
                        if (mCurrentCall != null) {
                            if (mCurrentCall.isConference) {
                                VoIpManager.getInstance().startCallActivity(mCurrentCall.getCallUsername(),
                                        mCurrentCall.akeyCallId, "voip_sip_conf_invite",
                                        4);
                            } else {
                                MessageManager.getInstance()
                                        .chechkCurrentVoipMessage(AKApplication.appContext);
                            }
                        }
                    }
                }
                clearedNotices = true;
            }

            // The login check event is sent on every counted start after login, not only on a
            // background switch.
            if (isAppHadLogin) {
                EventBusHelper.sendEvent(new LoginCheckEvent("background-switch-to-foreground"));
            }
            boolean isNeedShowLock = AKApplication.issNeedShowAppLock();
            Log.i("AKApplication", "clear all message notice:" + clearedNotices + "," + isNeedShowLock + ",is-logined" +
                    ":" + isAppHadLogin);
            // The lock is only queued when this start ended a background period and the lock flag
            // is set; the launcher activity is excluded. onActivityResumed uses and clears it.
            if (clearedNotices && isNeedShowLock && !(activity instanceof AKeyLauncherActivity)) {
                pendingAppLock = true;
            }
        }

        @Override
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public void onActivityStopped(Activity activity) {
            if (!hasAgreedPrivacy()) {
                return;
            }
            if (activity instanceof StartActivity) {
                return;
            }
            // When the count reaches zero or below, the app enters the background.
            if ((--foregroundCount) <= 0) {
                AKApplication.onEnterBackground();
            }

            // While the app stays in the foreground, a stopped activity that is not finishing
            // loses the first decor child tagged "dialog_tag".
            if (!appInBackground) {
                if (!activity.isFinishing()) {

                    ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();

                    View child = null;
                    for (int idx = 0; idx < decorView.getChildCount(); idx++) {
                        View curView = decorView.getChildAt(idx);
                        if (curView != null && curView.getTag() != null && curView.getTag().toString().equals
                                ("dialog_tag")) {
                            child = curView;
                            break;
                        }
                    }

                    if (child != null) {
                        decorView.removeView(child);
                    }
                }
            }

            Log.i("AKApplication", "activity stop:" + activity.getLocalClassName() + ",count:" + foregroundCount);
        }

        /**
         * Pausing needs no handling; background detection relies on start and stop only.
         */
        @Override
        public void onActivityPaused(Activity activity) {

        }

        /**
         * No state is saved; the tracker keeps nothing per instance.
         */
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

    }

}
