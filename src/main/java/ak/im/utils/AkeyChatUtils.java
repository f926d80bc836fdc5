/*
 * Collects static helpers that the app's screens call. Intent builders open screens with the
 * extras keys those screens read, such as "purpose", "aim_user", "aim_group" and "message.im.key".
 * Other helpers route intents arriving from outside and run a permission flow that records in
 * SharedPreferences whether each permission was asked. Chat helpers post message notifications and
 * send through MessageManager and MessageHelper, and QR codes are decoded and acted upon.
 * Background work runs with RxJava on io threads and returns to the main thread before touching
 * dialogs or views, while action logging goes through AKCCheckPoint.aliyunLog.
 */
package ak.im.utils;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.roster.Roster;
import org.jxmpp.jid.impl.JidCreate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.regex.Pattern;

import ak.application.AKApplication;
import ak.im.BeepInputDataActivity;
import ak.im.R;
import ak.im.module.AKBot;
import ak.im.module.AKChannel;
import ak.im.module.AKImageInfo;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.Server;
import ak.im.module.User;
import ak.im.sdk.manager.AKCDiscoverManager;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.service.AKCoreService;
import ak.im.uitls.AKCCheckPoint;
import ak.im.ui.activity.AKeyLauncherActivity;
import ak.im.ui.activity.ActivityBaseApi;
import ak.im.ui.activity.BoxTalkRegisterActivity;
import ak.im.ui.activity.CountrySelectActivity;
import ak.im.ui.activity.BurnMsgViewActivity;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.GroupChatActivity;
import ak.im.ui.activity.FeedSessionListActivity;
import ak.im.ui.activity.ImageGridViewActivity;
import ak.im.ui.activity.InputPasswordActivity;
import ak.im.ui.activity.JumpActivity;
import ak.im.ui.activity.NewChooseEnterpriseActivity;
import ak.im.ui.activity.RecentChatListActivity;
import ak.im.ui.activity.UserListActivity;
import ak.im.ui.activity.VideoPreviewActivity;
import ak.im.ui.activity.WebViewActivity;
import ak.view.AKeyDialog;
import app.AppContextProvider;
import app.chat.handler.MucRoomRemoteDestroyHandler;
import com.zxing.CaptureActivity;
import crypto.Md5Util;
import event.ToastEventFactory;
import events.CloseChooseEnterpriseEvent;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import login.LoginEvent;
import org.pjsip.pjsua2.app.VoIpManager;

/** Screen starters, intent and permission handling, chat helpers and action logging. */
public class AkeyChatUtils {
    private static final String TAG = "AkeyChatUtils";
    /**
     * Request codes for startActivityForResult. Code 16 is shared by the group-member, contact and
     * feedback-session pickers, so one result handler receives all of them.
     */
    public static final int REQUEST_SELECT_COUNTRY = 25;
    public static final int REQUEST_SELECT_USER = 16;
    public static final int REQUEST_SELECT_IMAGE = 17;
    public static final int REQUEST_SEND_FILE = 19;
    /** The host's camera answers with the picture as the "data" bitmap. */
    public static final int REQUEST_TAKE_PHOTO = 26;
    /**
     * Compared with the user part of a JID by isAKeyAssistant.
     */
    private static final String ASSISTANT_NAME = "customerservice";
    /**
     * Notification channel id. dispatch creates the channel on first use on API 26 and above.
     */
    private static final String MESSAGE_CHANNEL = "ak_message";
    /**
     * SharedPreferences file in which handlePermissionDenied stores a true flag, keyed by
     * permission name, once that permission has been requested.
     */
    private static final String PERMISSION_PREFS = "ak_permission_asked";
    /**
     * Eleven digits, starting with 1 and then 3 to 9. For example, 13812345678 matches but
     * 12812345678 does not.
     */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    /**
     * Any run of 5 to 15 digits, with no plus sign, spaces or separators.
     */
    private static final Pattern COUNTRY_MOBILE = Pattern.compile("^\\d{5,15}$");

    // ---------------------------------------------------------------- screens

    /** Opens the launcher; an intent from outside rides along and is handled after login. */
    public static void startLauncherActivityIntent(Intent outside, Activity activity) {
        // The outside intent is nested whole as a Parcelable extra rather than merged, so its own
        // action, data and extras stay intact for later handling.
        Intent intent = new Intent(activity, AKeyLauncherActivity.class);
        if (outside != null) {
            intent.putExtra("enter_main_activity_purpose_key", outside);
        }
        activity.startActivity(intent);
    }

    public static void startChooseEnterpriseActivity(Activity activity, String purpose) {
        Intent intent = new Intent(activity, NewChooseEnterpriseActivity.class);
        intent.putExtra("purpose", purpose);
        activity.startActivity(intent);
    }

    /** The country picker answers request 25 with "countryName" and "countryNumber". */
    public static void startSelectCountry(Activity activity) {
        // Started for a result, so the chosen country arrives in the caller's onActivityResult.
        activity.startActivityForResult(new Intent(activity, CountrySelectActivity.class), REQUEST_SELECT_COUNTRY);
    }

    public static void startQRCodeScanActivity(ActivityBaseApi base, String purpose) {
        Intent intent = new Intent(base.getActivity(), CaptureActivity.class);
        intent.putExtra("purpose", purpose);
        base.getActivity().startActivity(intent);
    }

    /** Shows the QR code of a server ("server") or of a user ("userinfo"). */
    public static void startQRCodeActivity(Activity activity, String type, String info, String akeyId) {
        // QrCodeUtils turns info and type into the payload text that is drawn into the code.
        String content = QrCodeUtils.getQRCodeEncrypedContent(info, type);
        // The size is 240 dp converted to pixels, so the square bitmap looks the same size on any
        // screen density.
        int size = DensityUtils.dipToPx(activity, 240);
        Bitmap bitmap;
        try {
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size);
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // BitMatrix is read as (x, y) but filled row-major into the pixel array. Each
                    // set module becomes opaque black, and every other pixel opaque white.
                    pixels[y * size + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
                }
            }
            bitmap = Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            logException(e);
            return;
        }
        ImageView view = new ImageView(activity);
        view.setImageBitmap(bitmap);
        AKeyDialog dialog = new AKeyDialog(activity);
        // The title prefers akeyId and falls back to info when akeyId is empty.
        dialog.setTitle(TextUtils.isEmpty(akeyId) ? info : akeyId);
        dialog.setView(view);
        dialog.setPositiveButton(activity.getString(R.string.know), v -> dialog.dismiss());
        show(dialog, activity);
    }

    public static void startInputPhoneActivity(ActivityBaseApi base, String purpose) {
        Intent intent = new Intent(base.getActivity(), BoxTalkRegisterActivity.class);
        intent.putExtra("purpose", purpose);
        base.getActivity().startActivity(intent);
    }

    public static void startInputPasswordActivity(ActivityBaseApi base, String purpose) {
        Intent intent = new Intent(base.getActivity(), InputPasswordActivity.class);
        intent.putExtra("purpose", purpose);
        base.getActivity().startActivity(intent);
    }

    public static void startInputProfilesActivity(ActivityBaseApi base, String purpose) {
        Intent intent = new Intent(base.getActivity(), BeepInputDataActivity.class);
        intent.putExtra("purpose", purpose);
        base.getActivity().startActivity(intent);
    }

    public static void startSearchActivity(Activity activity, String purpose, boolean onlyLocal) {
        Intent intent = new Intent();
        intent.putExtra("purpose", purpose);
        intent.putExtra("only_local", onlyLocal);
        startScreen(activity, ak.im.ui.activity.SearchActivity.class, intent);
    }

    public static void startWebActivity(String url, Activity activity) {
        // Without an activity, the application context starts the screen. That context needs
        // FLAG_ACTIVITY_NEW_TASK, which is added below only in that case.
        Context context = activity != null ? activity : AppContextProvider.get();
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("purpose", "ak-url");
        intent.putExtra("ak-url-k", url);
        if (activity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void startWebActivityForBotMenu(String url, Activity activity) {
        startWebActivity(url, activity);
    }

    /** Opens the chat with "with" (a JID) of the given chat type. */
    public static void startChatActivity(Activity activity, String with, String jumpUniqueId, String chatType, Bundle extras) {
        // Only "group" picks the group screen and the aim_group key. Every other chat type, such
        // as channel or bot, opens ChatActivity with aim_user.
        Intent intent = new Intent(activity, "group".equals(chatType) ? GroupChatActivity.class : ChatActivity.class);
        intent.putExtra("message.prop.chattype", chatType);
        intent.putExtra("group".equals(chatType) ? "aim_group" : "aim_user", with);
        if (jumpUniqueId != null) {
            intent.putExtra("message.im.key", jumpUniqueId);
        }
        if (extras != null) {
            // The caller's extras are merged last, so they can override any key set above.
            intent.putExtras(extras);
        }
        activity.startActivity(intent);
    }

    /** Opens the feedback chat with the customer-service user (name@customerservice.<domain>). */
    public static void startFeedBackActivity(Activity activity, String name, String sessionId, Bundle extras) {
        // Without an activity there is nothing to start from, so the call only logs.
        if (activity == null) {
            Log.w(TAG, "no activity to open the feedback chat from");
            return;
        }
        Intent intent = new Intent(activity, ChatActivity.class);
        intent.putExtra("message.prop.chattype", "feedback");
        // UserManager.getFeedBackWithByJid derives the peer JID from name.
        intent.putExtra("aim_user", UserManager.getFeedBackWithByJid(name));
        if (!TextUtils.isEmpty(sessionId)) {
            intent.putExtra("feedback_session_id", sessionId);
        }
        if (extras != null) {
            intent.putExtras(extras);
        }
        activity.startActivity(intent);
    }

    public static void startUserInfoActivity(Activity activity, String jid) {
        Intent intent = new Intent();
        intent.putExtra("aim_user", jid);
        startScreen(activity, ak.im.ui.activity.UserInfoActivity.class, intent);
    }

    public static void startChannelInfoActivity(Activity activity, String name) {
        Intent intent = new Intent();
        intent.putExtra("channel_name", name);
        startScreen(activity, ak.im.ui.activity.ChannelInfoActivity.class, intent);
    }

    public static void startBotInfoActivity(Activity activity, String name) {
        Intent intent = new Intent();
        intent.putExtra("bot_name", name);
        startScreen(activity, ak.im.ui.activity.BotInfoActivity.class, intent);
    }

    public static void startFolderPreviewActivity(ActivityBaseApi base, String uniqueId, String path, boolean readOnly) {
        Intent intent = new Intent();
        intent.putExtra("message.im.key", uniqueId);
        intent.putExtra("folder_path", path);
        intent.putExtra("read_only", readOnly);
        startScreen(base.getActivity(), ak.im.ui.activity.FolderPreviewActivity.class, intent);
    }

    public static void startVideoPreviewActivity(Activity activity, ChatMessage message) {
        Intent intent = new Intent(activity, VideoPreviewActivity.class);
        intent.putExtra("message.im.key", message.getUniqueId());
        activity.startActivity(intent);
    }

    public static void startActivityWithoutAnimation(Activity activity, Intent intent) {
        activity.startActivity(intent);
        // Passing 0 and 0 turns off the enter and exit animations. The call has to follow
        // startActivity to apply to this transition.
        activity.overridePendingTransition(0, 0);
    }

    /** Image picker; the picked paths come back to request 17 as "imageUrl". */
    public static void startSelectImageActivity(ActivityBaseApi base, String purpose) {
        Intent intent = new Intent(base.getActivity(), ImageGridViewActivity.class);
        intent.putExtra("purpose", purpose);
        base.getActivity().startActivityForResult(intent, REQUEST_SELECT_IMAGE);
    }

    /** Member picker of a group; the picked JIDs come back to request 16 as "aim_user_list". */
    public static void startSelectGroupMembers4DLP(ActivityBaseApi base, String groupSimpleName,
                                                   ArrayList<String> forbidden, int max) {
        Intent intent = new Intent(base.getActivity(), UserListActivity.class);
        intent.putExtra("purpose", "select_group_members");
        // The picker expects the full group name, so the simple name is converted first.
        intent.putExtra("aim_group", StringUtils.getGroupNameBySimpleName(groupSimpleName));
        intent.putStringArrayListExtra("forbidden_list", forbidden);
        intent.putExtra("max_num", max);
        base.getActivity().startActivityForResult(intent, REQUEST_SELECT_USER);
    }

    /** Contact picker; the picked JIDs come back to request 16 as "aim_user_list". */
    public static void startSelectUserActivity(ActivityBaseApi base, ArrayList<String> forbidden, boolean single,
                                               int max, Object extra) {
        Intent intent = new Intent(base.getActivity(), UserListActivity.class);
        intent.putExtra("purpose", single ? "select_one_user" : "select_users");
        intent.putStringArrayListExtra("forbidden_list", forbidden);
        intent.putExtra("max_num", max);
        if (extra != null) {
            // extra of any type is passed as its String.valueOf text, e.g. 5 becomes "5".
            intent.putExtra("extra", String.valueOf(extra));
        }
        base.getActivity().startActivityForResult(intent, REQUEST_SELECT_USER);
    }

    public static void startAKCoreService(Context context) {
        try {
            // startService can throw IllegalStateException when the app is not allowed to start
            // services from the background. The start is then skipped, with only a warning.
            context.startService(new Intent(context, AKCoreService.class));
        } catch (IllegalStateException e) {
            Log.w(TAG, "core service not started: " + e.getMessage());
        }
    }

    public static void startAKCoreServiceForVoip(Context context) {
        Intent intent = new Intent(context, AKCoreService.class);
        intent.putExtra("purpose", "voip");
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
            Log.w(TAG, "core service not started for voip: " + e.getMessage());
        }
    }

    public static void gotoPhoneSetting() {
        Context context = AppContextProvider.get();
        // Opens this app's page in the system settings. FLAG_ACTIVITY_NEW_TASK is needed because
        // the application context has no task of its own.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void gotoPhoneDateSetting() {
        Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppContextProvider.get().startActivity(intent);
    }

    private static void startScreen(Activity activity, Class<? extends Activity> screen, Intent intent) {
        // setClass fills in the target component on an intent whose extras the caller has already
        // prepared.
        intent.setClass(activity, screen);
        activity.startActivity(intent);
    }

    // ---------------------------------------------------------------- intents and permissions

    /** Things shared into the app (SEND / SEND_MULTIPLE) go to the recent-chat picker. */
    public static void handleOutsideIntent(Intent outside, Activity activity) {
        if (outside == null) {
            return;
        }
        // Users logged in by feedback get the feedback session list; everyone else gets the recent
        // chat list.
        Intent intent = new Intent(activity, AccountManager.getInstance().isLoginByFeedBack()
                ? FeedSessionListActivity.class : RecentChatListActivity.class);
        // Only the action, MIME type and extras of the outside intent are copied onto the new one.
        intent.setAction(outside.getAction());
        intent.setType(outside.getType());
        if (outside.getExtras() != null) {
            intent.putExtras(outside.getExtras());
        }
        intent.putExtra("purpose", "share_from_outside");
        activity.startActivity(intent);
    }

    /** A VIEW intent: a web link (http or https) opens in the web screen (not while the app is locked). */
    public static void handleBrowserOpenEvent(Intent intent, boolean notLocked, Activity activity) {
        Uri data = intent.getData();
        // A missing link, or a locked app, ends the call, which only writes a log line.
        if (data == null || !notLocked) {
            Log.i(TAG, "browser open ignored, locked:" + !notLocked);
            return;
        }
        // A url query parameter, returned decoded, takes precedence. Only when it is absent, and
        // the link itself is http or https, is the whole link used as the target.
        String url = data.getQueryParameter("url");
        if (TextUtils.isEmpty(url) && ("http".equals(data.getScheme()) || "https".equals(data.getScheme()))) {
            url = data.toString();
        }
        String scheme = TextUtils.isEmpty(url) ? null : Uri.parse(url).getScheme();
        // Only http or https targets, in any letter case, are opened; other schemes are dropped
        // without notice.
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            startWebActivity(url, activity);
        }
    }

    /** The JSON a third-party app shares with the AK share action. */
    public static String parseOuterActionData(Intent intent) {
        String data = intent.getStringExtra("ak_share_data");
        // Falls back to the intent's data URI string when the ak_share_data extra is absent.
        return data != null ? data : intent.getDataString();
    }

    public static void handleAKShareIntent(Intent intent, Activity activity) {
        Intent share = new Intent(activity, AccountManager.getInstance().isLoginByFeedBack()
                ? FeedSessionListActivity.class : RecentChatListActivity.class);
        share.putExtra("com.view.asim.enterprise.ak_share_action", true);
        share.putExtra("ak_share_data", parseOuterActionData(intent));
        if (AccountManager.getInstance().isLoginByFeedBack()) {
            // the chosen feedback sessions come back to request 16 (sendAKShareToFeedback)
            activity.startActivityForResult(share, REQUEST_SELECT_USER);
        } else {
            activity.startActivity(share);
        }
    }

    /** Sends the share's data as a text message to each feedback session chosen for it ("aim_user_list"). */
    public static void sendAKShareToFeedback(Intent intent, Intent chosen) {
        // If either the chosen list or the share text is missing, nothing is sent.
        ArrayList<String> jids = chosen == null ? null : chosen.getStringArrayListExtra("aim_user_list");
        String text = intent == null ? null : parseOuterActionData(intent);
        if (jids == null || text == null) return;
        for (String jid : jids) {
            ChatMessage message = MessageManager.generateOneTextMessage(text, "feedback", jid, "", null, "");
            // Each message is saved on an io thread and dispatched only after saving succeeds. A
            // failure is only logged, and the other sessions still get theirs.
            Observable.fromCallable(() -> MessageManager.getInstance().saveIMMessage(message))
                    .subscribeOn(Schedulers.io())
                    .subscribe(id -> MessageHelper.dispatchSend(message), AkeyChatUtils::logException);
        }
    }

    /**
     * True when the caller should request the permission now. When the user has refused it for
     * good, explains why it is needed (msg) and offers the system settings instead.
     */
    public static boolean handlePermissionDenied(ActivityBaseApi base, String msg, String permission, boolean explain) {
        // An already granted permission needs no request, so the answer is false.
        if (judgeThePermission(permission)) {
            return false;
        }
        Activity activity = base.getActivity();
        SharedPreferences prefs = activity.getSharedPreferences(PERMISSION_PREFS, Context.MODE_PRIVATE);
        boolean askedBefore = prefs.getBoolean(permission, false);
        // When the permission was asked before and the system no longer offers a rationale,
        // requesting again would show no prompt. The user is sent to settings instead, and only
        // when explain is true.
        if (askedBefore && !activity.shouldShowRequestPermissionRationale(permission)) {
            if (explain) {
                base.showAlertDialog(msg, activity.getString(R.string.go_setting), activity.getString(R.string.cancel),
                        v -> {
                            base.dismissAlertDialog();
                            gotoPhoneSetting();
                        }, v -> base.dismissAlertDialog());
            }
            return false;
        }
        // The permission is marked as asked before returning true. This lets a later denial be
        // told apart from a first request.
        prefs.edit().putBoolean(permission, true).apply();
        return true;
    }

    public static boolean judgeThePermission(String permission) {
        return ContextCompat.checkSelfPermission(AppContextProvider.get(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void handleCameraDenied(ActivityBaseApi base) {
        Activity activity = base.getActivity();
        base.showAlertDialog(activity.getString(R.string.boxtalk_request_camera, AKApplication.getAppName()),
                activity.getString(R.string.go_setting), activity.getString(R.string.cancel),
                v -> {
                    base.dismissAlertDialog();
                    gotoPhoneSetting();
                }, v -> base.dismissAlertDialog());
    }

    /** Starts a voice or video call with name; without a callee, first picks the members. */
    public static void prepareAVCall(Activity activity, String name, boolean video, boolean outgoing) {
        // In offline server mode no call starts, and the server-off dialog explains why.
        if (AccountManager.getInstance().isOffServerModel()) {
            showServerOffDialog(activity);
            return;
        }
        // An empty name opens the member picker, with a purpose naming the call kind, instead of
        // calling anyone.
        if (TextUtils.isEmpty(name)) {
            Intent intent = new Intent(activity, UserListActivity.class);
            intent.putExtra("purpose", video ? "select_video_call_members" : "select_audio_call_members");
            activity.startActivity(intent);
            return;
        }
        // The call type is video_p2p or audio_p2p. The last argument is 1 for an outgoing call and
        // 0 otherwise.
        VoIpManager.getInstance().startCallActivity(name, "", video ? "video_p2p" : "audio_p2p", outgoing ? 1 : 0);
    }

    /**
     * Some systems (MIUI) stop a call screen from opening from the background unless the user
     * allows it. Where that permission is missing, a dialog (kept in the view's tv_approval_key
     * tag) offers the settings, and "continue" calls back with true; otherwise the callback gets
     * false at once.
     */
    public static void checkBackendPermission(Activity activity, View view, Function1<Boolean, Unit> callback) {
        // Where starting from the background is allowed, the callback gets false and no dialog is
        // shown.
        if (canStartFromBackground(activity)) {
            callback.invoke(false);
            return;
        }
        AKeyDialog dialog = new AKeyDialog(activity);
        dialog.setTip(activity.getString(R.string.allow_background_popup_hint, AKApplication.getAppName()));
        dialog.setPositiveButton(activity.getString(R.string.go_setting), v -> {
            dialog.dismiss();
            gotoPhoneSetting();
        });
        // Only the confirm button invokes the callback; going to settings never does.
        dialog.setNegativeButton(activity.getString(R.string.confirm), v -> callback.invoke(true));
        // The dialog is kept on the view's tag under tv_approval_key.
        view.setTag(R.id.tv_approval_key, dialog);
        show(dialog, activity);
    }

    private static boolean canStartFromBackground(Context context) {
        // Only devices flagged by DeviceChecker need this check; every other device passes.
        if (!DeviceChecker.isXiaomi()) {
            return true;
        }
        try {
            AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // checkOpNoThrow is reached through reflection, with the op number given here, the
            // app's uid and its package name. Only MODE_ALLOWED counts as permission.
            int mode = (int) AppOpsManager.class.getMethod("checkOpNoThrow", int.class, int.class, String.class)
                    .invoke(ops, 10021, android.os.Process.myUid(), context.getPackageName());
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            // Any reflection or call failure counts as allowed, so the caller is not blocked.
            return true;
        }
    }

    // ---------------------------------------------------------------- dialogs and logging

    public static void showDialog(Dialog dialog, Activity activity) {
        // Showing a dialog on a finishing or destroyed activity raises a window error, so a null
        // dialog, a null activity or such an activity is skipped.
        if (dialog == null || activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        dialog.show();
    }

    private static void show(AKeyDialog dialog, Activity activity) {
        // Same guard as showDialog, used for this class's own AKeyDialog instances.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        dialog.show();
    }

    /** Tells the user the server is in offline mode (with its status when it has one). */
    public static void showServerOffDialog(Activity activity) {
        if (activity == null) {
            return;
        }
        String text = activity.getString(R.string.server_model_1);
        String status = AccountManager.getInstance().getCurrentServerStatus();
        // The status line is appended unless the status is empty or equals "immediately".
        if (!"immediately".equals(status) && !TextUtils.isEmpty(status)) {
            text = text + "\n" + activity.getString(R.string.server_model_2, status);
        }
        AKeyDialog dialog = new AKeyDialog(activity);
        dialog.setTip(text);
        dialog.setPositiveButton(activity.getString(R.string.know), v -> dialog.dismiss());
        show(dialog, activity);
    }

    public static void logException(Throwable e) {
        Log.e(TAG, "exception: " + e, e);
    }

    public static void logRXException(Throwable e) {
        Log.e(TAG, "rx exception: " + e, e);
    }

    public static void logNormalAppAction(boolean secMode, String target, String action, String value, long count) {
        // Delegates with no extra fields.
        logNormalAppAction(secMode, target, action, value, count, null);
    }

    /** Records a user action for the statistics (topic ASM). */
    public static void logNormalAppAction(boolean secMode, String target, String action, String value, long count,
                                          HashMap<String, String> extra) {
        HashMap<String, String> map = new HashMap<>();
        if (extra != null) {
            map.putAll(extra);
        }
        // The fixed keys are put after extra, so they override same-named extra entries. Null
        // target or value become empty strings, and count becomes decimal text, e.g. 3 gives "3".
        map.put("a", action);
        map.put("sec", secMode ? "1" : "0");
        map.put("target", target == null ? "" : target);
        map.put("v", value == null ? "" : value);
        map.put("c", String.valueOf(count));
        AKCCheckPoint.aliyunLog(map, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_ASM.getValue());
    }

    public static void logRemoteDestroyAction(boolean remoteDestroy, String with, String action) {
        // Records one action with count 1. The value is "remote" or "local", and security mode
        // comes from AKeyManager.
        logNormalAppAction(AKeyManager.isSecurity(), with, action, remoteDestroy ? "remote" : "local", 1);
    }

    /** Logs how long a start-up step took; slow steps are warned about. */
    public static void checkTimeDiff(long diff, String step) {
        // Anything above 3000 ms is a warning; exactly 3000 ms is still logged at info level.
        if (diff > 3000) {
            Log.w(TAG, "slow: " + step + " took " + diff + " ms");
        } else {
            Log.i(TAG, step + " took " + diff + " ms");
        }
    }

    /** Reports whether the user allows notifications (topic SYSTEMALERT). */
    public static void reportNotifySetting() {
        HashMap<String, String> map = new HashMap<>();
        // Sent as "1" when notifications are enabled for the app and "0" otherwise.
        map.put("notify", NotificationManagerCompat.from(AppContextProvider.get()).areNotificationsEnabled() ? "1" : "0");
        AKCCheckPoint.aliyunLog(map, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_SYSTEMALERT.getValue());
    }

    /** A login error when the device is rooted (an su binary on the path); null when nothing is found. */
    public static LoginEvent getEnvironmentDetectResult(Context context) {
        // Without a PATH variable the check finds nothing and returns null.
        String path = System.getenv("PATH");
        if (path == null) {
            return null;
        }
        // Each PATH entry is checked for a file named su. The first one found ends the scan with
        // login error 900 and that path, and the package name appears only in the log line.
        for (String dir : path.split(":")) {
            File su = new File(dir, "su");
            if (su.exists()) {
                Log.w(TAG, "su found at " + su + " (" + context.getPackageName() + ")");
                return new LoginEvent(900, "rooted device: " + su.getPath());
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- chat

    /** Messages are end-to-end encrypted in security mode, except with the assistant. */
    public static boolean needEncryption(String chatType, String with) {
        // With security mode off, or the assistant as peer, nothing is encrypted. Otherwise only
        // single, group and unstable chats are, so channel, bot or feedback chats are not.
        if (!AKeyManager.isSecurity() || isAKeyAssistant(with)) {
            return false;
        }
        return "single".equals(chatType) || "group".equals(chatType) || "unstable".equals(chatType);
    }

    public static boolean isAKeyAssistant(String nameOrJid) {
        // Only the user part is compared, so a bare name and a full JID of the assistant both
        // match.
        return ASSISTANT_NAME.equals(StringUtils.getUserNameByJid(nameOrJid));
    }

    public static String getChannelJid(String name) {
        // The JID is name, then CHANNEL_SPLIT, then the XMPP domain. With no server, the domain
        // part is empty.
        return name + AKChannel.CHANNEL_SPLIT + domain();
    }

    public static String getBotJid(String name) {
        return name + AKBot.BOT_SPLIT + domain();
    }

    private static String domain() {
        Server server = AccountManager.getInstance().getServer();
        return server == null ? "" : server.getXmppDomain();
    }

    public static void dispatchChannelMsg(String with, boolean notify) {
        dispatch(with, "channel", notify);
    }

    public static void dispatchBotMsg(String with, boolean notify) {
        dispatch(with, "bot", notify);
    }

    public static void dispatchNotificationMsg(ChatMessage message, boolean notify) {
        dispatch(message.getWith(), message.getChatType(), notify);
    }

    public static void dispatchFeedbackMsg(String with, boolean notify) {
        dispatch(with, "feedback", notify);
    }

    public static void dispatchSingleMsg(String with, boolean unstable, boolean notify) {
        // An unstable single chat never notifies, whatever notify says.
        dispatch(with, "single", notify && !unstable);
    }

    /**
     * Shows a notification for a new message unless its chat is open in the foreground; a tap opens
     * the chat through the trampoline (JumpActivity).
     */
    private static void dispatch(String with, String chatType, boolean notify) {
        // No notification when notify is false or there is no peer.
        if (!notify || with == null) {
            return;
        }
        // Skipped when the app is in the foreground and this peer's chat is the one currently
        // open.
        if (!AKApplication.appInBackground && with.equals(AKApplication.getsCurrentChatUser())) {
            return;
        }
        Context context = AppContextProvider.get();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Nothing is posted when the notification service is unavailable or the user has turned
        // notifications off for the app.
        if (nm == null || !NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return;
        }
        // Channels exist only from API 26. It is created once here, and later calls find it.
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(MESSAGE_CHANNEL) == null) {
            nm.createNotificationChannel(new NotificationChannel(MESSAGE_CHANNEL, AKApplication.getAppName(),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent chat = new Intent(context, ChatActivity.class).putExtra("message.prop.chattype", chatType)
                .putExtra("aim_user", with).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The chat intent travels as an extra of the JumpActivity trampoline, under the key string
        // exactly as written.
        Intent open = new Intent(context, JumpActivity.class).putExtra("anVtcF9pbnRlbnQ=", chat);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // with.hashCode() serves as both the request code and the notification id, so each peer
        // has one notification that later messages replace. FLAG_UPDATE_CURRENT refreshes its
        // extras, and FLAG_IMMUTABLE is required from API 31.
        PendingIntent pi = PendingIntent.getActivity(context, with.hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, MESSAGE_CHANNEL)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(AKApplication.getAppName())
                .setContentText(StringUtils.getUserNameByJid(with))
                .setAutoCancel(true)
                .setContentIntent(pi);
        nm.notify(with.hashCode(), builder.build());
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Warns when blocking work runs on the main thread. */
    public static void checkMainThread() {
        if (isMainThread()) {
            // The stack trace of the current call is included to show who blocked the main thread.
            Log.w(TAG, "blocking call on the main thread: " + android.util.Log.getStackTraceString(new Throwable()));
        }
    }

    /** A thumbnail (longer side at most 240 px) next to the user's images; null when the image cannot be read. */
    public static AKImageInfo generateAKImageThumb(String path) {
        int[] size = BitmapUtil.readBitmapSize(path);
        // readBitmapSize gives width and height; a non-positive value means the image could not be
        // read.
        if (size[0] <= 0 || size[1] <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        int longer = Math.max(size[0], size[1]);
        options.inSampleSize = 1;
        // inSampleSize doubles while half the sampled longer side stays at least 240. For 1000 px:
        // 1000/2=500 gives 2, then 1000/4=250 gives 4, then 1000/8=125 stops. So about 250 px is
        // decoded before zoomBitmap scales it to 240.
        while (longer / (options.inSampleSize * 2) >= 240) {
            options.inSampleSize *= 2;
        }
        Bitmap sampled = BitmapFactory.decodeFile(path, options);
        Bitmap thumb = BitmapUtil.zoomBitmap(sampled, 240, 240);
        if (thumb == null) {
            return null;
        }
        // The name is "thumb_", the current time, then the original file name, so thumbnails of
        // the same image taken at different times do not share a path.
        String thumbPath = FileUtil.getUserImagePath() + "thumb_" + DateUtils.getRightTime() + "_" + new File(path).getName();
        ImageUtil.saveBitmapFile(thumb, thumbPath, Bitmap.CompressFormat.JPEG);
        // The sizes returned are those of the original image, not of the thumbnail.
        return new AKImageInfo(size[0], size[1], thumbPath);
    }

    /** Drops control and zero-width characters (keeping line breaks and tabs). */
    public static String checkTextBeforeSend(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // ISO control characters are U+0000 to U+001F and U+007F to U+009F. Line feed and tab
            // survive, but a carriage return is removed.
            boolean control = Character.isISOControl(c) && c != '\n' && c != '\t';
            // Removes zero-width space, zero-width non-joiner, zero-width joiner and the byte
            // order mark.
            boolean zeroWidth = c == '\u200b' || c == '\u200c' || c == '\u200d' || c == '\ufeff';
            if (!control && !zeroWidth) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Opens a received burn-after-reading message. */
    public static void openBurnMessage(Activity activity, ChatMessage message) {
        // Burn video messages open in the video preview; every other type opens in the burn
        // message viewer.
        Intent intent = new Intent(activity, "video".equals(message.getType()) ? VideoPreviewActivity.class
                : BurnMsgViewActivity.class);
        // Sent messages show on the right and received ones on the left. Any chat type other than
        // group is passed as single.
        intent.putExtra("burn_message_left_or_right_tag", "send_message".equals(message.getDir()) ? "right" : "left");
        intent.putExtra("burn_message_single_or_group_tag", "group".equals(message.getChatType()) ? "group" : "single");
        intent.putExtra("message.im.key", message.getUniqueId());
        activity.startActivity(intent);
    }

    /** Copies the message's file to the public Download folder. */
    public static void saveAsMsgAttachment(ChatMessage message) {
        Attachment attachment = message.getAttachment();
        // A missing attachment, or a source file not on disk, ends with the connection toast.
        if (attachment == null || !FileUtil.isFileExist(attachment.getSrcUri())) {
            EventBusHelper.sendEvent(ToastEventFactory.newToastEvent(R.string.check_connection));
            return;
        }
        File src = new File(attachment.getSrcUri());
        // getName keeps only the last path part of the stored file name, e.g. a/b/report.pdf gives
        // report.pdf. An empty, "." or ".." result falls back to the source file's name.
        String name = TextUtils.isEmpty(attachment.getFilename()) ? src.getName() : new File(attachment.getFilename()).getName();
        if (TextUtils.isEmpty(name) || ".".equals(name) || "..".equals(name)) {
            name = src.getName();
        }
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        try {
            FileUtil.copyFile(src, new File(dir, name).getPath());
            // The toast shows the full path of the copy in Downloads; a copy error is only logged.
            EventBusHelper.sendEvent(ToastEventFactory.newToastEvent(new File(dir, name).getPath()));
        } catch (IOException e) {
            logException(e);
        }
    }

    /** Reads a QR code from a picture and handles it as a scanned one. */
    public static void recogniseQRCode(String uri, ActivityBaseApi base, Activity activity) {
        base.showPGDialog(activity.getString(R.string.please_wait));
        Observable.fromCallable(() -> {
                    // content: URIs are resolved to a file path first; anything else is taken as a
                    // path already.
                    String path = uri.startsWith("content:") ? FileUtil.getPath(activity, Uri.parse(uri)) : uri;
                    String text = QrCodeUtils.handleQRCodeFormPhoto(path);
                    // An image without a code becomes an error, which closes the progress dialog
                    // and is logged.
                    if (text == null) {
                        throw new IOException("no QR code in " + uri);
                    }
                    return text;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(text -> {
                    base.dismissPGDialog();
                    JSONObject data = null;
                    try {
                        // Text that is not JSON leaves data null. JSON with an unknown type falls
                        // through to the link or toast branches, just like plain text.
                        data = JSON.parseObject(text);
                    } catch (RuntimeException ignored) {
                        // not a JSON code
                    }
                    if (data != null && isKnownType(data.getString("type"))) {
                        // A second progress dialog covers the resolution. The subscriber built
                        // below closes it on every outcome.
                        base.showPGDialog(activity.getString(R.string.please_wait));
                        handleQRCodeData(data).subscribeOn(Schedulers.io())
                                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                .subscribe(generateUGCHandleSubscriber(base, activity, false, "recognise"));
                    } else if (text.startsWith("http")) {
                        startWebActivity(text, activity);
                    } else {
                        base.showToast(text);
                    }
                }, e -> {
                    base.dismissPGDialog();
                    logException(e);
                });
    }

    /** Lets the user pick a file to send; the pick comes back to request 19. */
    public static void handleFileSendAction(ActivityBaseApi base, String with) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // aim_user rides on the inner intent, which the chooser wraps before the result returns to
        // request 19.
        intent.putExtra("aim_user", with);
        base.getActivity().startActivityForResult(Intent.createChooser(intent, null), REQUEST_SEND_FILE);
    }

    /**
     * The users picked for @: each is added to selectedUsers (as User) and "@name " goes into the
     * focused input.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void handleSelectUsers(ActivityBaseApi base, Intent data, Collection selectedUsers) {
        if (data == null) {
            return;
        }
        ArrayList<String> jids = data.getStringArrayListExtra("aim_user_list");
        if (jids == null) {
            return;
        }
        View focus = base.getActivity().getCurrentFocus();
        for (String jid : jids) {
            // Each JID is reduced to its user name before lookup; users that are not found are
            // skipped entirely.
            User user = UserManager.getInstance().getUserInfoByName(StringUtils.getUserNameByJid(jid), false, false);
            if (user == null) {
                continue;
            }
            // A user already in the collection is not added again, but the @ text is still
            // inserted.
            if (selectedUsers != null && !selectedUsers.contains(user)) {
                selectedUsers.add(user);
            }
            if (focus instanceof EditText) {
                EditText input = (EditText) focus;
                // A negative selection start, meaning no cursor, inserts at position 0. Each pick
                // is inserted at the same start, so later picks land before earlier ones.
                int at = Math.max(input.getSelectionStart(), 0);
                input.getText().insert(at, "@" + user.getDisplayName() + " ");
            }
        }
    }

    /**
     * Destroys every message of the group for all members: a system message to the room asks the
     * others to hide my messages up to now, and my copies are marked remote-destroyed.
     */
    public static void destroyGroupAllMsgs(ActivityBaseApi base, Group group) {
        base.showPGDialog(base.getActivity().getString(R.string.please_wait));
        // The cutoff time is taken once, before the background work. Both the room message and the
        // local handler use it, so both sides hide messages up to the same instant.
        long now = DateUtils.getRightTime();
        Observable.fromCallable(() -> {
                    // A groupchat message to the room; the body is the group name and the system
                    // properties mark it as a remote destroy.
                    Message message = new Message(JidCreate.entityBareFrom(group.getName()), Message.Type.groupchat);
                    message.setBody(group.getName());
                    MessageManager.addProperty(message, "message.prop.type", "message.prop.type.sys");
                    MessageManager.addProperty(message, "message.prop.sys.msgtype", "muc_room_remote_destroy");
                    MessageManager.addProperty(message, "message.prop.time", String.valueOf(now));
                    GroupManager.getInstance().getMUC(group.getName()).sendMessage(message);
                    // The local handler is queued only after sendMessage returned. A failed send
                    // skips it and shows the connection toast instead.
                    MessageManager.getInstance().addDBHandler(new MucRoomRemoteDestroyHandler(group.getName(), String.valueOf(now)));
                    return true;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(ok -> base.dismissPGDialog(), e -> {
                    base.dismissPGDialog();
                    base.showToast(base.getActivity().getString(R.string.check_connection));
                    logException(e);
                });
    }

    /** After login: adds the user of the last scanned share code to the roster. */
    public static void addFriendFromShareInfo() {
        com.asim.protobuf.Akeychat.QRCodeShareInfo info = AccountManager.getInstance().getLastQrCodeShareInfo();
        // Nothing to do when no share info is stored or it holds no share user.
        if (info == null || !info.hasShareuser()) {
            return;
        }
        try {
            String jid = StringUtils.getJidByName(info.getShareuser());
            Roster roster = Roster.getInstanceFor(XMPPConnectionManager.Companion.getInstance().getConnection());
            roster.createEntry(JidCreate.bareFrom(jid), StringUtils.getUserNameByJid(jid), null);
            // The stored info is cleared only after createEntry succeeded, so a failure leaves it
            // for a later call.
            AccountManager.getInstance().setLastQrCodeShareInfo(null);
            Log.i(TAG, "added friend from share info: " + jid);
        } catch (Exception e) {
            logException(e);
        }
    }

    public static boolean isKnownType(String type) {
        // Only these two code types are resolved; recogniseQRCode treats any other as plain text.
        return "server".equals(type) || "userinfo".equals(type);
    }

    /**
     * Resolves a scanned code: "server" discovers the enterprise server named by the code (a
     * discovery id or host) and emits it; "userinfo" ("name" or "name#serverId") emits the user.
     */
    public static Observable<Object> handleQRCodeData(JSONObject data) {
        String type = data.getString("type");
        String info = data.getString("info");
        if ("server".equals(type)) {
            return Observable.create(emitter -> AKCDiscoverManager.Companion.getInstance().getServer(info, 1, res -> {
                // Success means an error code of -1 together with a returned server. The code's
                // info is recorded on the server as the user input before it is emitted.
                if (res.getError().getCode() == -1 && res.getServer() != null) {
                    res.getServer().setUserInput(info);
                    emitter.onNext(res.getServer());
                    emitter.onComplete();
                } else {
                    // Any other outcome becomes an IOException that carries the error's
                    // description.
                    emitter.onError(new IOException(res.getError().getDescription()));
                }
                return Unit.INSTANCE;
            }, false, false));
        }
        if ("userinfo".equals(type)) {
            return Observable.fromCallable(() -> {
                // The text before the first # is the user name, e.g. "alice#s1" gives "alice";
                // without a # the whole info is used.
                String name = info.contains("#") ? info.substring(0, info.indexOf('#')) : info;
                User user = UserManager.getInstance().getUserInfoByName(name, true, true);
                if (user == null) {
                    throw new IOException("no user " + name);
                }
                return user;
            });
        }
        // Any other type yields an error Observable instead of a value.
        return Observable.error(new IllegalArgumentException("unknown code type " + type));
    }

    /**
     * Acts on a resolved code: a server becomes the chosen enterprise (CloseChooseEnterpriseEvent),
     * a user opens the chat with them; the activity finishes afterwards when asked to.
     */
    public static Observer<Object> generateUGCHandleSubscriber(ActivityBaseApi base, Activity activity,
                                                               boolean finish, String purpose) {
        return new Observer<Object>() {
            @Override
            public void onSubscribe(Disposable d) {
                Log.d(TAG, "handle code for " + purpose);
            }

            @Override
            public void onNext(Object result) {
                // The progress dialog is closed on every outcome, whichever callback comes first.
                base.dismissPGDialog();
                if (result instanceof Server) {
                    // A server is passed on as its dumps() text inside the event.
                    EventBusHelper.sendEvent(new CloseChooseEnterpriseEvent(((Server) result).dumps()));
                } else if (result instanceof User) {
                    startChatActivity(activity, ((User) result).getJID(), null, "single", null);
                }
                // The activity finishes only after a value arrives, not on error.
                if (finish) {
                    activity.finish();
                }
            }

            @Override
            public void onError(Throwable e) {
                base.dismissPGDialog();
                base.showToast(e.getMessage());
                logException(e);
            }

            @Override
            public void onComplete() {
                base.dismissPGDialog();
            }
        };
    }

    // ---------------------------------------------------------------- text and misc

    /** text with clickable appended (or marked where text already holds it) in color. */
    public static CharSequence formatText(String text, String clickable, int color, Function0<Unit> onClick) {
        SpannableStringBuilder sb = new SpannableStringBuilder(text);
        // If clickable occurs in text, its first occurrence is marked; otherwise it is appended
        // and the appended part is marked. For example, ("Read terms", "terms") marks positions 5
        // to 10.
        int start = text.indexOf(clickable);
        if (start < 0) {
            start = sb.length();
            sb.append(clickable);
        }
        sb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                onClick.invoke();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(color);
                // The span uses the given color without an underline.
                ds.setUnderlineText(false);
            }
        }, start, start + clickable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return new SpannableString(sb);
    }

    /** Downloads the enterprise logo into the cache (as a file named after the enterprise id). */
    public static void downloadServerIcon(String url, String enterpriseId) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(enterpriseId)) {
            return;
        }
        // The cache file is named after the MD5 hex of the enterprise id. The download runs on the
        // calling thread, with a 30 s timeout and no token.
        String path = FileUtil.getAKCachePath(AppContextProvider.get()) + Md5Util.MD5Encode(enterpriseId);
        byte[] data = HttpURLTools.getBytesFromHttpsUrl(url, 30000, null, null);
        BitmapUtil.saveFile(data, path);
    }

    public static String getDisplayPhone(String countryCode, String phone) {
        if (TextUtils.isEmpty(countryCode)) {
            return phone;
        }
        // Any plus sign in the code is stripped before one is put in front. For example, ("+86",
        // "13812345678") gives "+86 13812345678".
        return "+" + countryCode.replace("+", "") + " " + phone;
    }

    public static boolean isMobileNumber(EditText input) {
        // Surrounding spaces are trimmed before matching.
        return MOBILE.matcher(input.getText().toString().trim()).matches();
    }

    public static boolean isCountryMobileNumber(EditText input) {
        return COUNTRY_MOBILE.matcher(input.getText().toString().trim()).matches();
    }

    /** 6 to 20 characters with both letters and digits, no spaces. */
    public static boolean checkAKPwd(String password) {
        // Length is counted in UTF-16 chars. Only the plain space is rejected, so tabs and other
        // whitespace pass this check.
        if (password == null || password.length() < 6 || password.length() > 20 || password.contains(" ")) {
            return false;
        }
        boolean letter = false;
        boolean digit = false;
        for (char c : password.toCharArray()) {
            // Letters and digits are whatever Character accepts, non-Latin ones included. For
            // example, abc123 passes, abcdef fails and 123456 fails.
            letter |= Character.isLetter(c);
            digit |= Character.isDigit(c);
        }
        return letter && digit;
    }

    public static Observable<String> getFilePathByUri(Context context, Uri uri) {
        return Observable.fromCallable(() -> {
            String path = FileUtil.getPath(context, uri);
            // An unresolvable URI becomes an error instead of a null path.
            if (path == null) {
                throw new IOException("no path for " + uri);
            }
            return path;
        });
    }

    /** Removes every match of regex from text. */
    public static String replaceAll(String text, String regex) {
        // regex is a Java regular expression, so characters such as . or + match as patterns
        // unless escaped.
        return text.replaceAll(regex, "");
    }
}
