/*
 * Runs the main tabbed screen shown after login. It builds a view pager of tab fragments: sessions
 * first, then contacts, with workspace, news and mine pages added according to account settings.
 * It keeps the title bar, bottom tabs and floating key button in step with the current tab and
 * with secure mode, and routes EventBus events and system broadcasts to the matching fragment.
 * onCreate sends the user to the launcher when no login exists; otherwise it sets the layout, acts
 * on the incoming intent, registers the broadcast receiver, builds the views and tabs, and only
 * then registers for EventBus, so handlers find their views and presenter in place. It also
 * resumes interrupted message forwarding from a stored JSON table, one task at a time, and
 * registers for FCM push when the discovered server is outside the "cn" location.
 */
package ak.im.ui.activity;

import handler.LogoutHandler;

import ak.application.AKApplication;
import ak.event.FindBoxFailedEvent;
import ak.im.module.AKCDiscoverInstance;
import ak.im.module.AppAction;
import ak.im.module.ChatMessage;
import ak.im.module.EnterpriseInfo;
import ak.im.module.IMMessage;
import ak.im.module.OnlineSession;
import ak.im.module.Role;
import ak.im.module.Server;
import ak.im.module.ThirdAppInfo;
import ak.im.module.UpdateBean;
import ak.im.module.User;
import ak.im.modules.dlp.DLPManger;
import ak.im.sdk.manager.AKCDiscoverManager;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.BadgeManager;
import ak.im.sdk.manager.CallManager;
import ak.im.sdk.manager.DailyReportManager;
import ak.im.sdk.manager.DesktopSessionManager;
import ak.im.sdk.manager.EnterpriseManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.ImageLoader;
import ak.im.sdk.manager.IntentManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.sdk.manager.SyncManager;
import ak.im.sdk.manager.UpdateManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.task.CloseSecModeTask;
import ak.im.ui.activity.settings.MessageNoticeSettingActivity;
import ak.im.ui.view.BadgeRadioButton.BadgeRadioButton;
import ak.im.ui.view.FloatActionButton;
import ak.im.ui.view.MainTabAdapter;
import ak.im.ui.view.MainView;
import ak.im.ui.view.NonSwipeableViewPager;
import ak.im.ui.view.SlidingMenu;
import ak.im.ui.view.UpdateDialog;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.DateUtils;
import ak.im.utils.EventBusHelper;
import ak.im.utils.Log;
import ak.im.utils.RomUtils;
import ak.im.utils.ScreenInfoUtils;
import ak.im.utils.ScreenUtil;
import ak.im.utils.ShareHelper;
import ak.im.utils.StringUtils;
import ak.push.AKPushManager;
import ak.smack.AKLoginException;
import ak.view.AKeyDialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import tabs.BaseWorkspaceFragment;
import tabs.FortuneFragment;
import tabs.MallFragment;
import tabs.NewsFragment;
import tabs.WorkspaceFragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import com.github.ybq.android.spinkit.SpinKitView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import events.AKeyStatusChangedEvent;
import events.AddUserEvent;
import event.BotEvent;
import events.BulkDestroyFinishEvent;
import events.BurnAfterReadEvent;
import event.ChangeFeedbackMasterEvent;
import events.ChangeMyInfoEvent;
import events.ChangeMyInfoResultEvent;
import events.ChangePasscodeSuccessEvent;
import event.ChangeSupportFeedbackEvent;
import event.ChannelEvent;
import events.CustomServiceChangedEvent;
import events.DesktopSessionsSyncEvent;
import events.DesktopStatusRefreshEvent;
import events.DlpSupportEvent;
import events.EmailAddedEvent;
import events.FcmRegisterEvent;
import events.ForbiddenEnterpriseEvent;
import events.FriendSyncFinishEvent;
import events.GlobalRefreshEvent;
import events.GroupAvatarComposeCompleteEvent;
import events.GroupInfoChangedEvent;
import events.GroupRefreshEvent;
import events.GroupSyncFinishEvent;
import events.IgnoredEvent;
import events.LaunchIntentEvent;
import event.LicenseChangedEvent;
import events.LoginCheckEvent;
import event.MainThreadEvent;
import event.MessageRefreshEvent;
import events.MineRoleChangedEvent;
import event.NetChangeEvent;
import events.NoticeClearedEvent;
import events.OpenContactsFragmentEvent;
import events.OrganizationBeanSyncEvent;
import events.RefreshContactEvent;
import event.RefreshFeedbackListEvent;
import events.RefreshMineEvent;
import events.RefreshSessionEvent;
import events.RefreshUserCaStatusEvent;
import event.RefreshUserEvent;
import events.ReqFromOtherBoxEvent;
import event.RoleChangedEvent;
import events.SatelliteConnectEvent;
import events.SatelliteDisconnectEvent;
import events.SecurityModeChangedEvent;
import events.SessionChangedEvent;
import event.SessionDeleteEvent;
import event.SessionDestroyEvent;
import events.SessionSyncFinishEvent;
import event.SetAllMessageEvent;
import events.SingleSessionDestroyEvent;
import events.SlidingLockEvent;
import events.StartPullingEvent;
import events.StartSessionSyncEvent;
import events.StickUserEvent;
import events.StickyLoginResultEvent;
import events.SupportNewsEvent;
import events.SystemFraudTipEvent;
import event.ToastEventFactory;
import events.TransformRecoveryEvent;
import events.UpgradeCheckEvent;
import event.UserDeleteEvent;
import event.UserInfoUpdatedEvent;
import event.UserUpdateEvent;
import events.WorkflowChangedEvent;
import events.WorkspaceChangedEvent;

import loginview.LoginView;

import com.jakewharton.rxbinding2.view.RxView;

import constant.ActionConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;

import callback.SecModeCallback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.pjsua2.app.CallActivity;
import org.pjsip.pjsua2.app.VoIpManager;

import jwmx.JwmxConstants;
import jwmx.JwmxUtils;

import presenter.DlpLimitPresenter;

import addressbook.BasePresenter;

import app.flavor.FlavorConfigKt;

import e.LanguageManager;

import observer.BaseObserver;

import functions.AsyncAction;

import login.LoginEvent;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

import push.FcmRegistrar;

import fcm.FcmRegisterCallback;
import ak.im.R;

/**
 * Serves as the MainView and LoginView for presenters, so login outcomes arrive through
 * showLoginResultDialog and its siblings. It is also the click listener whose onClick maps each
 * bottom tab layout to a fragment index. Most view fields stay null until initLoginSuccessView or
 * initJwmxTabViews fills them, which is why several methods check a view before touching it.
 */
@SuppressLint("HandlerLeak")
public class MainActivity extends OldActivity implements View.OnClickListener, MainView, LoginView {
    /**
     * Request code for the passcode screen; onActivityResult reads the "passcode" extra under this
     * code and asks AKeyManager to verify it and open safe mode, reporting back through
     * onSecurityOpResult.
     */
    public static final int VERIFY_SECURITY_CODE_REQUEST = 40;
    /**
     * Request code used by onAkeyIdClick; a RESULT_OK under this code refreshes the ID text and
     * may start a share of the new ID.
     */
    public static final int MODIFY_ASIM_ID_REQUEST = 52;
    private static final String TAG = "MainActivity";

    /**
     * Page index of the session list. setupViewPager adds the session fragment first and inserts
     * other pages after it, so index 0 holds sessions; the title-progress handlers compare
     * currentTabIndex against this value.
     */
    private static final int TAB_MESSAGE = 0;

    /**
     * Fixed page indexes used only by the jwmx tab buttons; which fragment sits at index 2 depends
     * on which optional pages setupViewPager added.
     */
    private static final int TAB_M = 0;
    private static final int TAB_C = 2;

    /**
     * Extra key read from close-system-dialogs broadcasts. When its value equals
     * globalActionsReason, the receiver returns early and leaves secure mode open.
     */
    final String reasonExtraKey = "reason";
    final String globalActionsReason = "globalactions";
    private ImageView moreButton = null;
    private ImageView searchIcon;
    private View titleBarView;
    private NonSwipeableViewPager viewPager;
    private TextView messagePaoPaoText;
    @Nullable
    private ImageView dlpIcon = null;

    private PopupWindow morePopupWindow = null;
    private View morePopupView = null;
    /**
     * Bound to the thread that constructs the activity, which is the main thread, so delayed popup
     * dismissals posted here run on the UI thread.
     */
    private Handler mainHandler = new Handler();

    private FloatActionButton akeyFab;
    private LinearLayout bottomLayout = null;
    private TextView statusTextView = null;
    private Context appContext;

    private SlidingMenu menu;
    View menuView;
    private BadgeRadioButton xinyuanMsgTab;
    private BadgeRadioButton xinyuanCtTab;
    private BadgeRadioButton topRgEButton;
    private BadgeRadioButton topRgFButton;
    private BadgeRadioButton topRgAButton;
    private ImageView titleMenuIcon;
    /**
     * Static weak reference set in onCreate and cleared in onDestroy. Other code can reach the
     * live activity through it without keeping a destroyed one in memory.
     */
    public static WeakReference<MainActivity> instanceRef;
    private TextView titleText;
    private LinearLayout mainTitleLayout;
    private View groupSendView;
    private View menuCaView;
    private AKeyDialog loginResultDialog;
    /**
     * Set by finish(). onCreate and onResume test it so that no further setup runs after
     * handleIntentAction has already ended the activity.
     */
    private boolean finishCalled;
    /**
     * Timestamp taken in onCreate; initView logs the time elapsed since it.
     */
    public static long mainCreateTime;

    private View tabMessageLayout;
    private View tabContactsLayout;
    private View tabNewsLayout;
    private View tabFortuneLayout;
    private View tabMallLayout;
    private View tabAppLayout;
    private View tabMineLayout;
    private View tabMeLayout;

    private TextView tabMessageText;
    private TextView tabContactsText;
    private TextView tabNewsText;
    private TextView tabFortuneText;
    private TextView tabMallText;
    private TextView tabAppText;
    private TextView tabMeText;
    private TextView tabMineText;

    private ListView listView = null;
    private List<OnlineSession> onlineSessions = new ArrayList<>();

    /**
     * Guard for deleteDesktopSessions. It is set before the request and cleared in every observer
     * callback, so only one delete runs at a time.
     */
    private boolean isDeletingSessions;
    private BaseObserver<String> deleteSessionsObserver;

    private LinearLayout masterDeviceLayout = null;

    private ImageView avatarView = null;
    private ImageView genderIcon = null;
    private TextView enterpriseNameText = null;

    private TextView nickNameText = null;
    private TextView akeyIdText = null;
    private TextView userNameText = null;

    private LinearLayout enterpriseLayout = null;
    private TextView beepSearchText;

    private User currentUser = null;
    /**
     * Cached copy of the current user's ID, written by refreshAkeyIdView.
     */
    private String akeyId = null;
    /**
     * The intent to act on. It is the "enter_main_activity_purpose_key" extra when the start
     * intent carries one, otherwise the start intent itself. handleIntentAction clears it after
     * consuming a SEND or VIEW action.
     */
    private Intent outsideIntent;
    private Intent startIntent;
    /**
     * Last total passed to setMessagePaoPao; it is forwarded to the jwmx tab badge, broadcasts and
     * launch intents.
     */
    private int unreadMsgNum = 0;
    private TextView topRightText;
    private SpinKitView circleProgress;
    /**
     * Registered in registerAkeyReceiver for screen, system-dialog, key-status and jwmx actions.
     * It closes secure mode when the screen turns off, and refreshes key and user views on key
     * status changes.
     */
    private BroadcastReceiver systemReceiver = new BroadcastReceiver() {
        private void showStopToast(boolean isStop) {
            if (isStop) getIBaseActivity().showToast(R.string.sec_mode_stop);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action stays null when the intent is null, so every equals check below is false
            // and nothing happens.
            String action = null;
            if (intent != null) action = intent.getAction();
            Log.i(TAG, "BroadcastReceiver rcv :" + action);

            String reason = null;
            // Screen-off and close-system-dialogs both lead to closing secure mode, but only after
            // the checks below all pass in order.
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action) || Intent.ACTION_SCREEN_OFF.equals(action)) {
                reason = intent.getStringExtra(reasonExtraKey);
                Log.i(TAG, "run in bg!  " + reason);
                //如果有用户通话，则不锁屏
                if (VoIpManager.getInstance().getmCurrentCall() != null || VoIpManager.getInstance().getCurrentThreeTeeCall() != null) {
                    Log.w(TAG, "there is a user is callling.");
                    return;
                }
                // With a logged-in user and a bound ABKey, the receiver returns without closing
                // secure mode.
                if (UserManager.getInstance().getCurrentUserMeObject() != null && AKeyManager.getInstance().isBindABKey()) {
                    Log.i(TAG, "run in background,akey the type is abkey");
                    return;
                }
                // A long press of the power key sends close-system-dialogs with this reason; it is
                // ignored so secure mode stays open.
                if (globalActionsReason.equals(reason)) {
                    Log.w(TAG, "SYSTEM_DIALOG_REASON_LONG_POWER_KEY");
                    return;
                }
                // Secure mode is closed only when auto-close is enabled, secure mode is currently
                // on, and this build supports plain mode.
                if (!AccountManager.getInstance().isSecurityAutoClose()) return;

                if (!AKeyManager.isSecurity()) return;

                if (!AccountManager.getInstance().isSupportPlainMode()) {
                    Log.w(TAG, "this ver do not support plain mode");
                    return;
                }
                // The task reports through showStopToast, which shows the stop toast only when it
                // reports true.
                new CloseSecModeTask(context, this::showStopToast, false).exec();
            } else if (ActionConstants.AKEY_STATUS_UPDATE.equals(action) || ActionConstants.AKEY_STATUS_CHANGED.equals(action)) {
                Log.i(TAG, "AKEY_STATUS_UPDATE:" + action);
                // Repaints the title bar and floating key button for the new status. The user info
                // is refreshed only when menuView is set, through the mine tab when enabled and
                // otherwise through the slide menu.
                refreshAkeyStatusView();

                if (null != menuView) {
                    if (isMineTabEnabled()) {
                        refreshMineTab();
                    } else {
                        refreshMyInfoView();
                    }
                }
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                Log.i(TAG, "ACTION_SCREEN_ON");
            } else if (JwmxConstants.ACTION_QUERY_UNREAD.equals(action)) {
                // Another component asked for the unread count; the reply goes out as a broadcast
                // and also updates the jwmx message tab badge.
                sendJwmxUnreadBroadcast();
            } else if (JwmxConstants.ACTION_UPDATE_TIMELINE.equals(action)) {
                updateJwmxUnread(intent);
            }
        }
    };

    /**
     * Tracks whether systemReceiver is registered, so registering and unregistering each happen
     * once.
     */
    private boolean receiverRegistered = false;
    @Nullable
    private DlpLimitPresenter dlpLimitPresenter;
    /**
     * Created when the activity object is constructed; onUpdateBeanChanged and
     * showUpgradeHintDialog call init on it to show the upgrade dialog.
     */
    private UpdateDialog updateDialog = new UpdateDialog(getIBaseActivity());
    private TextView updatePaopaoText;
    private boolean upgradeAvailable = false;
    /**
     * The first onResume follows onCreate, which has already called refreshAkeyStatusView. This
     * flag skips that one repeat; later resumes refresh.
     */
    private boolean skipNextResumeCheck = true;
    /**
     * Makes doChange refresh the contact list the first time the contacts page is shown, and not
     * on later visits.
     */
    private boolean needRefreshContact = true;
    /**
     * Starts at -1 so the first doChange call receives -1 as the old index; setCurrentTab updates
     * it after doChange runs.
     */
    private int currentTabIndex = -1;
    private TextView fcmTipText;
    private LinearLayout fcmTipsLayout;
    /**
     * Loaded from MMKV in initLoginSuccessView. While true, registerForGooglePush does not show
     * the FCM tips bar again.
     */
    private boolean hadCloseFcmTips;
    private boolean hadCloseAutoTips;
    private View fakeStatusBarView;

    /**
     * Passed to openOrCloseSecMode. On mode 3 it replays the pending outside intent; other modes
     * show a network-error toast.
     */
    SecModeCallback secModeCallback = this::onSecurityModeSwitched;

    View.OnClickListener akeyIdClickListener = this::onAkeyIdClick;

    /**
     * Hands SEND intents to the shared utility only when one exists; handleIntentAction calls this
     * after confirming secure mode is on.
     */
    private void handleOutsideIntent(Intent intent) {
        if (intent != null) {
            Log.i(TAG, "handle other intent:" + intent);
            AkeyChatUtils.handleOutsideIntent(intent, this);
        } else {
            Log.i(TAG, "outside action is null");
        }
    }

    private void onGotoSettingClick(View view) {
        AkeyChatUtils.gotoPhoneSetting();
        getIBaseActivity().dismissAlertDialog();
    }

    /**
     * Draws content behind a transparent status bar and sizes a placeholder view to the status bar
     * height so the layout starts below it. In secure mode on API 23 and above, dark status bar
     * icons are requested as well.
     */
    private void initStatusBar() {
        initFakeStatusBar();
        ViewGroup.LayoutParams layoutParams = fakeStatusBarView.getLayoutParams();

        int sdkVersion = Build.VERSION.SDK_INT;
        int cur_ui;
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR needs API 23, hence the version check; outside secure
        // mode the default light icons are kept.
        if (sdkVersion >= Build.VERSION_CODES.M && AKeyManager.isSecurity()) {
            cur_ui = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            cur_ui = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }
        getWindow().getDecorView().setSystemUiVisibility(cur_ui);
        getWindow().setStatusBarColor(getResources().getColor(R.color.transparent_absolute));
        // Without this height the title bar would sit under the transparent status bar.
        layoutParams.height = ScreenUtil.getStatusBarHeight(this);
        fakeStatusBarView.setLayoutParams(layoutParams);
    }


    private void onCancelClick(View view) {
        getIBaseActivity().dismissAlertDialog();
    }


    private void hideSearchIcon() {
        searchIcon.setVisibility(View.INVISIBLE);
    }


    /**
     * Restarts the login check after a certificate error; the event is sent before the dialog
     * closes.
     */
    private void onSearchAgainClick(View view) {
        EventBusHelper.sendEvent(new LoginCheckEvent("restart-check-login-for-XMPP_CERTIFY_ERROR"));
        getIBaseActivity().dismissAlertDialog();
    }

    private void hideTitleBar() {
        titleBarView.setVisibility(View.GONE);
    }

    private void onDismissClick(View view) {
        getIBaseActivity().dismissAlertDialog();
    }

    /**
     * Runs only for the "jwmx" flavor. It swaps the normal bottom bar for the jwmx tab row and
     * then applies the start extras, which needs the tab views bound first.
     */
    private void initJwmxTabs() {
        if (!FlavorConfigKt.isFlavor("jwmx")) return;
        initJwmxTabViews();
        applyStartIndex();
    }

    /**
     * isLogout is set before the login-check event goes out, so the check sees the user as logged
     * out.
     */
    private void onLogoutConfirmClick(View view) {
        AccountManager.getInstance().isLogout = true;
        EventBusHelper.sendEvent(new LoginCheckEvent("restart-check-login-for-log-out"));
        getIBaseActivity().dismissAlertDialog();
    }

    /**
     * Reads extras from the intent the activity started with. Trace: start_index_extra 1 with page
     * 3 first selects page 1, then page TAB_C (2), and checks the contacts tab. A page value other
     * than 2 or 3 leaves the start_index_extra page selected. The "unreadmsg" count goes onto the
     * dynamic tab badge.
     */
    private void applyStartIndex() {
        if (startIntent == null) {
            return;
        }
        setCurrentTab(startIntent.getIntExtra("start_index_extra", TAB_MESSAGE));
        int page = startIntent.getIntExtra("page", 1);
        if (page == 2) {
            setCurrentTab(TAB_M);
            xinyuanMsgTab.setChecked(true);
        } else if (page == 3) {
            setCurrentTab(TAB_C);
            xinyuanCtTab.setChecked(true);
        }

        int unreadMsgNum = startIntent.getIntExtra("unreadmsg", 0);

        topRgEButton.setBadgeNumber(unreadMsgNum);
    }

    /**
     * The LogoutHandler is started with restart requested, so the app restarts after logout and
     * the user can recover the account.
     */
    private void onRecoverAccountClick(View view) {
        getIBaseActivity().dismissAlertDialog();
        LogoutHandler ui = new LogoutHandler(this, 8, false, false, true);
        ui.setNeedRestart(true);
        ui.start();
    }

    /**
     * Hides the normal tab bar, shows the jwmx row and binds its five buttons. The three top
     * buttons open the external app, and the two local tabs switch pages.
     */
    private void initJwmxTabViews() {
        findViewById(R.id.tab_layout_normal).setVisibility(View.GONE);
        findViewById(R.id.layout_tab_jwmx).setVisibility(View.VISIBLE);
        topRgAButton = (BadgeRadioButton) findViewById(R.id.top_rg_a);
        topRgAButton.setOnClickListener(this::onTopRgAClick);
        xinyuanMsgTab = (BadgeRadioButton) findViewById(R.id.xinyuan_tab_msg);
        xinyuanMsgTab.setOnClickListener(this::onJwmxMsgTabClick);
        xinyuanCtTab = (BadgeRadioButton) findViewById(R.id.xinyuan_tab_ct);
        xinyuanCtTab.setOnClickListener(this::onJwmxCtTabClick);
        topRgEButton = (BadgeRadioButton) findViewById(R.id.top_rg_e);
        topRgEButton.setOnClickListener(this::onTopRgEClick);
        topRgFButton = (BadgeRadioButton) findViewById(R.id.top_rg_f);
        topRgFButton.setOnClickListener(this::onTopRgFClick);
    }


    /**
     * Attached to the generic login-result dialog; any dismissal, including the positive button,
     * starts a logout.
     */
    private void onSecurityDialogDismiss(DialogInterface dialog) {
        new LogoutHandler(this, 8, false, true, true).start();
    }

    /**
     * Builds the "more" popup content once, on its first show. The video-call item is hidden when
     * the VoIP manager reports no video MCU support; its listener is still attached.
     */
    private void initMorePopupView() {
        // Inflate the custom layout/view
        morePopupView = this.getLayoutInflater().inflate(R.layout.more_popup_win_layout, null, false);
        ViewCompat.setElevation(morePopupView, 20.0F);

        // Set event listeners for each button
        morePopupView.findViewById(R.id.group_chat).setOnClickListener(view -> onGroupChatClick(view));
        morePopupView.findViewById(R.id.scan).setOnClickListener(view -> onScanClick(view));
        morePopupView.findViewById(R.id.add_friend).setOnClickListener(view -> onAddFriendClick(view));
        View view = morePopupView.findViewById(R.id.video_call);
        if (!VoIpManager.getInstance().isSupportVideoMcu()) {
            view.setVisibility(View.GONE);
        }
        view.setOnClickListener(v -> onVideoCallClick(v));
        morePopupView.findViewById(R.id.akey_team).setVisibility(View.GONE);
        morePopupView.findViewById(R.id.popu_line1).setVisibility(View.GONE);

        //企业版服务
        LinearLayout ll_buy_enterprise = (LinearLayout) morePopupView.findViewById(R.id.ll_buy_enterprise);
        //分割线
        View view_line_fourth = morePopupView.findViewById(R.id.view_line_fourth);
        // Opens this page in the in-app web view; bindWebLink throttles repeated taps.
        bindWebLink(ll_buy_enterprise, "https://buy.shop.example/app/top");
        morePopupView.findViewById(R.id.root_view).setOnClickListener(v -> onRootViewClick(v));
    }

    /**
     * Code 28 deletes the pending account first; every code then logs out with a restart.
     */
    private void onDeleteAccountClick(int code, View view) {
        if (code == 28) {
            AccountManager.getInstance().deleteAccount(AccountManager.getInstance().accountToDelete);
        }
        LogoutHandler ui = new LogoutHandler(this, 8, false, true, true);
        ui.setNeedRestart(true);
        ui.start();
    }

    /**
     * The "flutter." key prefix in the "FlutterSharedPreferences" file follows the Flutter
     * shared_preferences plugin convention, so the Flutter side can read the current JID under
     * that key.
     */
    private void saveFlutterCalculatorName() {
        SharedPreferences.Editor editor = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit();
        editor.putString("flutter.axt_calculator_name", UserManager.getMyStrJid());
        editor.apply();
    }

    /**
     * Attached to the detailed-error login dialog; dismissing it logs out without restarting.
     */
    private void onLoginDialogDismiss(DialogInterface dialog) {
        new LogoutHandler(this, 8, false, true, true).start();
    }

    private boolean isDlpSupported() {
        return AccountManager.getInstance().isSupportDLP();
    }

    /**
     * Logs out with a restart so login is attempted again from a fresh start.
     */
    private void onRetryLoginClick(View view) {
        LogoutHandler ui = new LogoutHandler(this, 8, false, true, true);
        ui.setNeedRestart(true);
        ui.start();
    }


    private void onSettingCancelClick(View view) {
        getIBaseActivity().dismissAlertDialog();
    }

    /**
     * Looks the view up lazily, since initStatusBar and refreshTitleBarStyle can each be the first
     * caller.
     */
    private void initFakeStatusBar() {
        if (fakeStatusBarView == null)
            fakeStatusBarView = findViewById(R.id.v_fake_status_bar);
    }

    /**
     * 解析转发恢复表，去掉已完成的记录并保存，返回是否还有未完成的记录
     */
    private static Pair<Boolean, JSONObject> parseTransformTable(String json) throws Exception {
        JSONObject all = JSON.parseObject(json);
        List<String[]> removeList = new ArrayList<>();
        List<String[]> updateList = new ArrayList<>();
        Set<String> taskNames = all.keySet();
        for (String taskName : taskNames) {
            JSONObject task = (JSONObject) all.get(taskName);
            JSONObject firstPeer = null;
            for (String peerName : task.keySet()) {
                JSONObject peer = (JSONObject) task.get(peerName);
                // Only the first element of the "index" array counts; a non-numeric value throws
                // NumberFormatException and aborts the whole parse.
                if (Integer.parseInt(((JSONArray) peer.get("index")).getString(0)) == 0) {
                    firstPeer = peer;
                    break;
                }
            }
            // A task with no index-0 peer is skipped here but is still checked for pending entries
            // below.
            if (firstPeer == null) continue;
            for (String oldId : firstPeer.keySet()) {
                String newId = ((JSONArray) firstPeer.get(oldId)).getString(0);
                if (TextUtils.isEmpty(newId)) continue;
                for (String peerName : task.keySet()) {
                    JSONObject peer = (JSONObject) task.get(peerName);
                    for (String msgId : peer.keySet()) {
                        if (msgId.equals("index")) {
                            continue;
                        }
                        if (msgId.equals(newId)) {
                            JSONArray array = (JSONArray) peer.get(msgId);
                            // Boolean.parseBoolean is case-insensitive for "true"; any other text,
                            // including null, counts as not done.
                            boolean done = Boolean.parseBoolean(array.getString(1));
                            if (!done) {
                                ChatMessage message = MessageManager.getInstance().getOneMessageByUniqueId(newId);
                                // A record not flagged done still counts as done when the local
                                // message exists with a sequence number above 0.
                                if (message != null && message.getmSeqNO() > 0L) {
                                    done = true;
                                }
                            }
                            // Removals and updates are only recorded while iterating, because
                            // changing a JSONObject while looping over its key set would break the
                            // iteration.
                            removeList.add(new String[]{taskName, peerName, msgId});
                            if (done) {
                                // Records the peer where the new ID was found, the first peer's
                                // old ID and the entry's new ID, for the update pass below.
                                updateList.add(new String[]{taskName, peerName, oldId, array.getString(0)});
                            }
                        }
                    }
                }
            }
        }
        // Removals run before updates, so an update naming a just-removed key would get null.
        for (String[] path : removeList) {
            ((JSONObject) ((JSONObject) all.get(path[0])).get(path[1])).remove(path[2]);
        }
        // In the peer where the new ID was found, the entry keyed by the old ID takes over that
        // entry's new ID and is flagged "true".
        for (String[] path : updateList) {
            ((JSONArray) ((JSONObject) ((JSONObject) all.get(path[0])).get(path[1])).get(path[2])).set(0, path[3]);
            ((JSONArray) ((JSONObject) ((JSONObject) all.get(path[0])).get(path[1])).get(path[2])).set(1, "true");
        }
        String table = JSON.toJSONString(all);
        Log.i(TAG, "xyzt after all is " + table);
        // The trimmed table is written back to storage and set on MessageManager, so a later
        // resume reads the trimmed version.
        MessageManager.getInstance().saveTransformTable(table);
        MessageManager.getInstance().setTransFormTable(all);
        // An entry still counts as pending when its flag is not "true" and its new message is
        // missing locally or has no sequence number above 0; the first such entry ends the search.
        boolean hasPending = false;
        for (String taskName : taskNames) {
            JSONObject task = (JSONObject) all.get(taskName);
            for (String peerName : task.keySet()) {
                JSONObject peer = (JSONObject) task.get(peerName);
                for (String oldId : peer.keySet()) {
                    if (oldId.equals("index")) {
                        continue;
                    }
                    JSONArray array = (JSONArray) peer.get(oldId);
                    String newId = array.getString(0);
                    if (Boolean.parseBoolean(array.getString(1))) {
                        continue;
                    }
                    ChatMessage message = MessageManager.getInstance().getOneMessageByUniqueId(newId);
                    if (!TextUtils.isEmpty(newId) && message != null && message.getmSeqNO() > 0L) {
                        continue;
                    }
                    hasPending = true;
                    break;
                }
            }
            if (hasPending) {
                break;
            }
        }
        return new Pair<>(hasPending, all);
    }

    /**
     * Resets everything the previous setupViewPager built: the adapter's list, the page listeners
     * and every fragment held by the support manager. This lets a rebuild start clean.
     */
    private void clearOldFragments() {
        if (getTabAdapter() != null && getTabAdapter().getFragmentList() != null) {
            getTabAdapter().getFragmentList().clear();
        }
        if (viewPager != null) {
            viewPager.clearOnPageChangeListeners();
        }
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                Log.w(TAG, "we will remove old fragment:" + fragment);
                // commitNowAllowingStateLoss removes each fragment synchronously, so the new
                // adapter never meets old instances. It also works after state has been saved.
                getSupportFragmentManager().beginTransaction().remove(fragment).commitNowAllowingStateLoss();
            }
            Log.i(TAG, "this for check whether fragment count is 0");
        } else {
            Log.w(TAG, "there is nothing old fragment");
        }
    }

    /**
     * Runs on the io scheduler for one task. It collects the index-0 peer's old messages and
     * orders them for resend, and it resolves each peer name to the user, a contact or a group. It
     * returns {oldMsgs, peers, name}, or a one-element array when either list is empty, which the
     * observer ignores.
     */
    private Object[] buildTransformTask(int index, Pair<String, JSONObject> pair) throws Exception {
        String name = pair.getFirst();
        JSONObject task = pair.getSecond();
        Log.i(TAG, "xyzt index:" + index + "," + task.toJSONString() + ",task name is " + name);
        HashMap<Integer, Object> peerMap = new HashMap<>();
        ArrayList<Object> peers = new ArrayList<>();
        HashMap<Long, ChatMessage> seqMap = new HashMap<>();
        // This list belongs to MessageManager and is shared; it is cleared here and then refilled
        // with the ordered messages.
        ArrayList<ChatMessage> oldTransFormMsgs = MessageManager.getInstance().getOldTransFormMsgs();
        ArrayList<ChatMessage> oldMsgs = new ArrayList<>();
        oldTransFormMsgs.clear();
        // When the current account appears as a peer, the peer at index 1 supplies the sequence
        // map; otherwise the peer at index 0 does. Example: peers {me:0, alice:1} give firstIndex
        // 1.
        int firstIndex = task.containsKey(AccountManager.getInstance().getUsername()) ? 1 : 0;
        for (String peerName : task.keySet()) {
            Log.debug(TAG, "xyzt for name is " + peerName);
            JSONObject peer = (JSONObject) task.get(peerName);
            boolean isMiyun = AccountManager.getInstance().getUsername().equals(peerName);
            Integer peerIndex = Integer.valueOf(((JSONArray) peer.get("index")).getString(0));
            boolean firstOne = peerIndex.intValue() == firstIndex;
            Log.debug(TAG, "xyzt firstOne:" + firstOne + ",index:" + peerIndex + ",isMiyun " + isMiyun + ",contains miyun:"
                    + (firstIndex != 0));
            boolean needTransform = false;
            for (String oldId : peer.keySet()) {
                if (oldId.equals("index")) continue;
                String newId = ((JSONArray) peer.get(oldId)).getString(0);
                ChatMessage oldMsg = MessageManager.getInstance().getOneMessageByUniqueId(oldId);
                // Old messages no longer stored locally are skipped entirely.
                if (oldMsg == null) continue;
                ChatMessage newMsg = MessageManager.getInstance().getOneMessageByUniqueId(newId);
                Log.debug(TAG, "xyzt old " + oldId + ",new " + newId + ",oldmsg " + oldMsg.getmSeqNO() + "new "
                        + (newMsg == null ? "null" : String.valueOf(newMsg.getmSeqNO())));
                if (peerIndex.intValue() == 0) {
                    oldMsgs.add(oldMsg);
                }
                // A new copy with a sequence number above 0 was delivered, so the new message
                // fills that old sequence slot.
                if (newMsg != null && newMsg.getmSeqNO() > 0L) {
                    if (firstOne) {
                        seqMap.put(oldMsg.getmSeqNO(), newMsg);
                    }
                } else {
                    // 新消息未发送成功，删掉后重新转发
                    if (newMsg != null) {
                        // The undelivered copy is deleted and the old message takes its slot, so
                        // it is forwarded again.
                        MessageManager.getInstance().delMessageByUniqueId(newId);
                    }
                    needTransform = true;
                    if (firstOne) {
                        seqMap.put(oldMsg.getmSeqNO(), oldMsg);
                    }
                }
            }
            Log.i(TAG, "xyzt needTransform " + needTransform);
            User userMe = UserManager.getInstance().getUserMe();
            // Names are resolved in this order: the current user, then contacts, then groups by
            // simple name. Unresolved names are only logged.
            if (userMe.getName().equals(peerName)) {
                peerMap.put(peerIndex, userMe);
            } else if (UserManager.getInstance().getContacterByUserName(peerName) != null) {
                peerMap.put(peerIndex, UserManager.getInstance().getContacterByUserName(peerName));
            } else if (GroupManager.getInstance().getGroupBySimpleName(peerName) != null) {
                peerMap.put(peerIndex, GroupManager.getInstance().getGroupBySimpleName(peerName));
            } else {
                Log.i(TAG, "cant find the name " + peerName);
            }
        }
        appendSortedMessages(seqMap, oldTransFormMsgs);
        // Peers are listed by looking up keys 0 through count-1 in order, so peer indexes are
        // expected to run from 0 without gaps.
        for (int i = 0; i < peerMap.keySet().size(); i++) {
            peers.add(peerMap.get(i));
        }
        if (oldMsgs.size() > 0 && peers.size() > 0) {
            return new Object[]{oldMsgs, peers, name};
        }
        Log.debug(TAG, "xyzt some error " + oldMsgs.size() + ",peers size :" + peers.size());
        // Length 1 makes RecoveryTransformObserver.onNext return at once, so the chain moves to no
        // further task.
        return new Object[1];
    }

    /**
     * Emits the manager's result string and then completes; an exception thrown by the delete
     * reaches the observer's onError.
     */
    private static void deleteDesktopSessionsTask(String sessionId, ObservableEmitter<String> emitter) throws Exception {
        emitter.onNext(DesktopSessionManager.getInstance().deleteDesktopSessions(sessionId));
        emitter.onComplete();
    }

    /**
     * Toggles the "more" popup. The first call builds it, a call while it shows dismisses it, and
     * other calls re-check the role before showing. The popup is focusable and touchable outside,
     * and it has a background drawable, so taps outside or Back close it.
     */
    private void toggleMorePopup() {
        if (morePopupWindow == null) {
            initMorePopupView();
            morePopupWindow = new PopupWindow(morePopupView, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            morePopupWindow.setTouchable(true);
            morePopupWindow.setOutsideTouchable(true);
            morePopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources()));
            morePopupWindow.setElevation(20.0F);
            morePopupWindow.setOnDismissListener(() -> onMorePopupDismissed());
        } else if (morePopupWindow.isShowing()) {
            morePopupWindow.dismiss();
            return;
        }
        // The role is read on every show, so group-chat visibility follows role changes. A missing
        // role shows the item.
        Role role = RoleManager.getInstance().getRoleByIdFromDam(UserManager.getInstance().getUserMe().getUser_role_id());
        if (role == null) {
            morePopupWindow.getContentView().findViewById(R.id.group_chat).setVisibility(View.VISIBLE);
        } else if (role.isAllow_create_group()) {
            morePopupWindow.getContentView().findViewById(R.id.group_chat).setVisibility(View.VISIBLE);
        } else {
            morePopupWindow.getContentView().findViewById(R.id.group_chat).setVisibility(View.GONE);
            View addFriend = (LinearLayout) morePopupWindow.getContentView().findViewById(R.id.add_friend);
            ViewGroup.LayoutParams layoutParams = addFriend.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            addFriend.setLayoutParams(layoutParams);
        }
        // Anchors the popup at the top end, 20 px from the edge, level with the pager's top edge,
        // just under the title bar.
        int top = viewPager.getTop();
        morePopupWindow.showAtLocation(getWindow().getDecorView(), Gravity.TOP | Gravity.END, 20, top);
        morePopupWindow.setAnimationStyle(0);
    }

    /**
     * Starts this activity with a page index. The extra is read only by applyStartIndex, which
     * runs for the jwmx flavor.
     */
    public static void startFragment(Activity activity, int startIndex) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("start_index_extra", startIndex);
        activity.startActivity(intent);
    }

    /**
     * Processes tasks from the highest key index downward, one per call. Trace with three keys:
     * the first call uses index 2, each success or error continues with index 1, then 0, then -1.
     * At -1, keys.get throws, the exception is caught, index0 stays null and the chain ends.
     */
    final void dealSingleRecoveryTransform(JSONObject all, ArrayList<String> keys, int index) {

        JSONObject index0 = null;

        String name = "";
        String error = "";
        try {
            name = keys.get(index);
            index0 = (JSONObject) all.get(keys.get(index));
        } catch (Exception e) {
            error = ",error is " + e.getMessage();
            e.printStackTrace();
        }
        Log.i(TAG, "xyzt dealSingleRecoveryTransformTask start" + error);
        if (index0 == null) return;
        // The build runs off the main thread, and the observer receives its result on the main
        // thread.
        Observable.just(new Pair<>(name, index0))
                .map(obj -> buildTransformTask(index, obj))
                .subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RecoveryTransformObserver(this, index, all, keys));
    }

    /**
     * Shows a server QR code. The "boxtalk" flavor uses the account's discovery ID; other flavors
     * use the enterprise's discover server IP.
     */
    private void onEnterpriseClick(EnterpriseInfo enterpriseInfo, View view) {
        String name = null;
        if (!FlavorConfigKt.isFlavor("boxtalk")) {
            name = enterpriseInfo.discoverServerIP;
        } else {
            name = AccountManager.getInstance().getDiscoveryId();
        }
        Log.i("testname", "name is " + name);
        AkeyChatUtils.startQRCodeActivity(this, "server", name, null);
    }

    /**
     * The popup closes 200 ms after an item opens its screen; dismissMorePopup tolerates a popup
     * that was never created.
     */
    private void dismissMorePopupDelayed() {
        mainHandler.postDelayed(() -> dismissMorePopup(), 200L);
    }

    private void onInviteCodeClick(View view) {
        Intent intent = new Intent();
        intent.setClass(appContext, InviteCodeActivity.class);
        startActivity(intent);

    }

    private static void onCancelDialogClick(AKeyDialog dialog, View view) {
        dialog.dismiss();
    }

    private void showSearchIcon() {
        searchIcon.setVisibility(View.VISIBLE);
    }

    private void onKnowDetailClick(AKeyDialog dialog, View view) {
        openFcmGuide();
        dialog.dismiss();
    }

    /**
     * Opens the FCM setup guide in a browser: one page for the "zh-CN" language setting, another
     * for any other value.
     */
    private void openFcmGuide() {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        String language = AccountManager.getInstance().getLanguage();
        String url = "zh-CN".equals(language) ? "https://pub.download.example/fcm-guide/cn/fcm-guide-cn.html" : "https://pub.download.example/fcm-guide/en/fcm-guide-en.html";
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * The second parameter only matches the RxView click item and is unused.
     */
    private void openWebPage(@Nullable String url, Object ignore) throws Exception {
        AkeyChatUtils.startWebActivity(url, this);
    }


    /**
     * Repaints the title bar for secure or plain mode. It returns early until initLoginSuccessView
     * has bound the views. The floating key button is hidden when the status is "detached" or no
     * working key exists; otherwise its background shows the mode and showSecModeSwitch is called
     * on it.
     */
    protected void refreshAkeyStatusView() {

        if (titleText == null) {
            Log.w(TAG, "view is empty--search");
            return;
        }

        final boolean is_security = AKeyManager.isSecurity();
        if ("detached".equals(AKeyManager.getInstance().getAKeyStatus())) {
            akeyFab.setVisibility(View.GONE);
        } else {
            if (AKeyManager.getInstance().getWorkingAKey() == null) {
                Log.w(TAG, "working key is null");
                akeyFab.setVisibility(View.GONE);
            } else if (is_security) {
                akeyFab.setBackgroundResource(R.drawable.main_akey_security);
            } else {
                akeyFab.setBackgroundResource(R.drawable.main_akey);
            }
            AKeyManager.showSecModeSwitch(akeyFab);
        }

        // Every title element gets the secure style here, and the matching plain style in the else
        // branch; a new title element must be added to both.
        if (is_security) {
            moreButton.setBackgroundResource(R.drawable.sec_title_selector);
            titleMenuIcon.setBackgroundResource(R.drawable.sec_title_selector);
            titleText.setBackgroundResource(R.drawable.sec_title_unpress);
            mainTitleLayout.setBackgroundResource(R.drawable.sec_title_unpress);
            titleText.setTextColor(ContextCompat.getColor(this, R.color.sec_title_txt_color));

            searchIcon.setBackgroundResource(R.drawable.sec_title_selector);
            topRightText.setTextColor(ContextCompat.getColor(this, R.color.sec_title_txt_color));
            topRightText.setBackgroundResource(R.drawable.sec_title_selector);

            searchIcon.setImageResource(R.drawable.ic_search);
            titleMenuIcon.setImageResource(R.drawable.ic_menu);
            moreButton.setImageResource(R.drawable.ic_main_plus);
        } else {
            titleMenuIcon.setBackgroundResource(R.drawable.unsec_title_selector);
            moreButton.setBackgroundResource(R.drawable.unsec_title_selector);
            titleText.setTextColor(ContextCompat.getColor(this, R.color.unsec_title_txt_color));

            topRightText.setBackgroundResource(R.drawable.unsec_title_selector);
            topRightText.setTextColor(ContextCompat.getColor(this, R.color.unsec_title_txt_color));

            titleText.setBackgroundResource(R.drawable.unsec_title_unpress);
            mainTitleLayout.setBackgroundResource(R.drawable.unsec_title_unpress);

            searchIcon.setBackgroundResource(R.drawable.unsec_title_selector);
            searchIcon.setImageResource(R.drawable.ic_search_unse);
            titleMenuIcon.setImageResource(R.drawable.ic_menu_unse);
            moreButton.setImageResource(R.drawable.ic_main_plus_unse);
        }
        // Repaints the placeholder status bar in the matching colour and reapplies the status-bar
        // flags, since the light-icon flag depends on secure mode.
        refreshTitleBarStyle();

    }


    private void dismissMorePopup() {
        if (morePopupWindow != null) {
            morePopupWindow.dismiss();
        }
    }

    /**
     * Needs currentUser, set by refreshMyInfoView; an empty ID shows the "not set" text instead.
     */
    private void refreshAkeyIdView() {
        if (this.currentUser == null) return;

        String akeyId = this.currentUser.getAkeyId();
        this.akeyId = akeyId;
        if (TextUtils.isEmpty(akeyId)) {
            akeyIdText.setText(getString(R.string.asimid_not_set));
        } else if (this.akeyId.length() > 0) {
            akeyIdText.setText(this.akeyId);
        }
    }

    /**
     * The three top jwmx buttons share this pattern: if the external app is missing, a toast
     * appears; otherwise its open action starts with a jumpType and the unread count.
     */
    private void onTopRgAClick(View view) {
        if (!JwmxUtils.hiBoardInstalled()) {
            showToast(getString(R.string.jwmx_not_installed));
            return;
        }

        Intent intent = new Intent(JwmxConstants.ACTION_OPEN_JWMX);
        intent.putExtra("jumpType", "home");
        intent.putExtra("unreadmsg", unreadMsgNum);
        startActivity(intent);
    }

    private void hideMenuCaBadge() {
        menuCaView.setVisibility(View.GONE);
    }

    private void onJwmxMsgTabClick(View view) {
        setCurrentTab(TAB_M);

    }

    /**
     * Called after each secure-mode repaint so the strip behind the status bar matches the title
     * background.
     */
    private void refreshTitleBarStyle() {
        initFakeStatusBar();
        if (AKeyManager.isSecurity())
            fakeStatusBarView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
        else
            fakeStatusBarView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
        initStatusBar();
    }

    private void onJwmxCtTabClick(View view) {
        setCurrentTab(TAB_C);
    }


    /**
     * A null role leaves the group-send item as it was.
     */
    private void updateGroupSendVisibility(final Role role) {
        if (role == null) return;
        if (role.isAllow_group_send()) {
            groupSendView.setVisibility(View.VISIBLE);
        } else {
            groupSendView.setVisibility(View.GONE);
        }
    }

    private void onTopRgEClick(View view) {
        if (!JwmxUtils.hiBoardInstalled()) {
            showToast(getString(R.string.jwmx_not_installed));
            return;
        }

        Intent intent = new Intent(JwmxConstants.ACTION_OPEN_JWMX);
        intent.putExtra("jumpType", "dynamic");
        intent.putExtra("unreadmsg", unreadMsgNum);
        startActivity(intent);
    }


    /**
     * On a non-master device, the master-device row is hidden and any open device activity is
     * finished.
     */
    private void updateMasterDeviceView() {
        if (!AccountManager.getInstance().isMasterDevice()) {
            masterDeviceLayout.setVisibility(View.GONE);
            AKApplication.finishDeviceActivity();
        } else {
            masterDeviceLayout.setVisibility(View.VISIBLE);
        }
    }


    private void onTopRgFClick(View view) {
        if (!JwmxUtils.hiBoardInstalled()) {
            showToast(getString(R.string.jwmx_not_installed));
            return;
        }

        Intent intent = new Intent(JwmxConstants.ACTION_OPEN_JWMX);
        intent.putExtra("jumpType", "mine");
        intent.putExtra("unreadmsg", unreadMsgNum);
        startActivity(intent);
    }

    /**
     * 刷新我的页面
     */
    private void refreshMineTab() {
        // isMineTabEnabled returns true as written, so this delegates to MineFragment when it
        // exists.
        if (!isMineTabEnabled()) {
            refreshMyInfoView();
            return;
        }
        MineFragment fragment = getMineFragment();
        if (fragment != null) {
            fragment.refreshMyInfoView();
        }
    }

    /**
     * Scrolls to the first unread session, but only when the session fragment is the page
     * currently shown.
     */
    private void onMessagePaoPaoClick(View view) {
        //首先找到会话fragment
        SessionFragment fragment = getSessionFragment();
        //找到当前的tab-index
        int currentTab = viewPager.getCurrentItem();
        final MainTabAdapter adapter = this.getTabAdapter();
        if (adapter != null) {
            int index = adapter.getFragmentList().indexOf(fragment);
            if (fragment != null && (index == currentTab)) {
                fragment.scrollToFirstUnRead();
            }
        }
    }

    /**
     * 更新“我”的气泡，在“我”的需要显示badge时显示badge，否则去掉badge
     */
    private void updateMinePopBadge() {
        // Three independent Boolean tags on the badge view record upgrade, pending-confirmation
        // and license-expiry states. Example: upgrade TRUE with the other tags unset makes
        // isShowBadge true and shows the badge. The text is cleared each time, so
        // setMineBadgeCount writes its number after calling this.
        Object upgradeTag = updatePaopaoText.getTag(R.id.mine_pop_one);
        Object waitConfirmTag = updatePaopaoText.getTag(R.id.mine_pop_two);
        Object licenseExpireTag = updatePaopaoText.getTag(R.id.mine_pop_three);
        boolean isUpgradeNeeded = upgradeTag != null && (Boolean) upgradeTag;
        boolean isWaitConfirm = waitConfirmTag != null && (Boolean) waitConfirmTag;
        boolean isLicenseExpire = licenseExpireTag != null && (Boolean) licenseExpireTag;
        boolean isShowBadge = isUpgradeNeeded || isWaitConfirm || isLicenseExpire;
        updatePaopaoText.setVisibility(isShowBadge ? View.VISIBLE : View.GONE);
        updatePaopaoText.setText("");
    }

    private void onMoreClick(View view) {
        toggleMorePopup();
    }

    /**
     * The reason string reaches the fragment's data preparation; when the fragment is missing it
     * is only logged.
     */
    final void notifySessionFragment(String reason) {
        SessionFragment fragment = getSessionFragment();
        if (fragment != null) {
            fragment.prepareSessionData(reason);
        } else {
            Log.w(TAG, "sf is null:" + reason);
        }
    }

    private void onSearchClick(View view) {
        AkeyChatUtils.startSearchActivity(this, "global_search", false);
    }

    private void onMenuClick(View view) {
        if (this.menu != null) {
            menu.toggle(true);
        } else {
            Log.w(TAG, "menu is null");
        }
    }

    private void refreshWorkspaceName() {
        String workspaceName = AccountManager.getInstance().getWorkspaceName(this);
        tabAppText.setText(workspaceName);
    }

    /**
     * Scrolls the current page back to its head. An index outside the adapter range does nothing.
     * Returning true consumes the long press so no click follows it.
     */
    private boolean onTitleLongClick(View view) {
        final MainTabAdapter adapter = this.getTabAdapter();
        if (adapter != null) {
            if (this.currentTabIndex < 0 || currentTabIndex >= adapter.getCount()) return true;
            Fragment fragment = adapter.getItem(this.currentTabIndex);
            if (fragment instanceof SessionFragment) {
                SessionFragment sessionFragment = (SessionFragment) fragment;
                sessionFragment.scrollToHead();
            } else if (fragment instanceof NewsFragment) {
                NewsFragment newsFragment = (NewsFragment) fragment;
                newsFragment.scrollToHead();
            } else if (fragment instanceof ContactFragment) {
                ContactFragment contactsFragment = (ContactFragment) fragment;
                contactsFragment.scrollToHead();
            }
        }
        return true;
    }

    /**
     * The flag prevents double registration. The maximum priority only affects ordered broadcasts;
     * normal broadcasts are unaffected.
     */
    private void registerAkeyReceiver() {
        if (!receiverRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            intentFilter.addAction(ActionConstants.AKEY_STATUS_UPDATE);
            intentFilter.addAction(ActionConstants.AKEY_STATUS_CHANGED);
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(JwmxConstants.ACTION_QUERY_UNREAD);
            intentFilter.addAction(JwmxConstants.ACTION_UPDATE_TIMELINE);
            intentFilter.setPriority(Integer.MAX_VALUE); // 设置最高优先级
            registerReceiver(systemReceiver, intentFilter);
            receiverRegistered = true;
        }
    }

    /**
     * Logs the "long" app action, then toggles secure mode; returning true consumes the long
     * press.
     */
    private boolean onSecLongClick(View view) {
        AkeyChatUtils.logNormalAppAction(AKeyManager.isSecurity(), "",
                AppAction.APP_ACTION_62, "long", 0L);
        getIBaseActivity().openOrCloseSecMode(secModeCallback);

        return true;
    }

    /**
     * The old index reaches doChange before the field is updated. When the page actually changes,
     * the pager's listener re-enters this method with the same position. doChange derives its
     * views from the new index, so the second pass gives the same result.
     */
    private void setCurrentTab(int currentTabIndex) {
        this.viewPager.setCurrentItem(currentTabIndex, false);
        this.doChange(this.currentTabIndex, currentTabIndex);
        this.currentTabIndex = currentTabIndex;
    }

    /**
     * The floating button's click handler. A tag of "auto" marks a click made by autoOpenSecMode:
     * such clicks are not logged and the tag is reset. User clicks log the "float" action.
     */
    private void onAkeyButtonLongClick(View view) {
        Object tag = akeyFab.getTag();
        boolean isAuto = tag != null && "auto".equals((String) tag);
        if (!isAuto) {
            AkeyChatUtils.logNormalAppAction(AKeyManager.isSecurity(), "",
                    AppAction.APP_ACTION_62, "float", 0L);
        } else {
            akeyFab.setTag("");
        }
        getIBaseActivity().openOrCloseSecMode(secModeCallback);
    }

    /**
     * throttleFirst lets only the first click in each 2-second window through, and the
     * auto-dispose binding ends the subscription with the activity lifecycle.
     */
    @SuppressLint("CheckResult")
    private void bindWebLink(View view, String url) {
        RxView.clicks(view)
                .throttleFirst(2L, TimeUnit.SECONDS)
                .as(this.bindAutoDispose())
                .subscribe(unused -> openWebPage(url, unused));
    }


    /**
     * The stored flag depends on which tip is shown. The FCM failure tip sets
     * "had_close_fcm_tips"; any other text, such as the auto-start tip, sets
     * "had_close_auto_tips".
     */
    private void onFcmTipsCloseClick(View view) {
        if (getString(R.string.fire_base_tips).equals(fcmTipText.getText().toString())) {
            AccountManager.getInstance().getMMKV().putBoolean("had_close_fcm_tips", true);
        } else {
            AccountManager.getInstance().getMMKV().putBoolean("had_close_auto_tips", true);
        }
        fcmTipsLayout.setVisibility(View.GONE);
    }

    /**
     * Marks the given tab text selected and clears every other one. A view outside the list leaves
     * all of them cleared.
     */
    private void selectTab(TextView textView) {
        TextView[] textViews;
        if (isMineTabEnabled()) {
            textViews = new TextView[]{tabMessageText, tabFortuneText, tabMallText, tabContactsText, tabNewsText, tabAppText, tabMeText, tabMineText};
        } else {
            textViews = new TextView[]{tabMessageText, tabFortuneText, tabMallText, tabContactsText, tabNewsText, tabAppText, tabMeText};
        }
        List<TextView> otherTextViews = new ArrayList<>(Arrays.asList(textViews));
        for (TextView tv : otherTextViews) {
            if (tv == textView) {
                textView.setSelected(true);
            } else {
                tv.setSelected(false);
            }
        }
    }


    private void onFcmTipsClick(View view) {
        openFcmGuide();
    }

    private void updateDlpIcon(boolean dlpSupported) {
        if (dlpIcon != null) {
            DLPManger.setUserDLPIcon(dlpIcon, dlpSupported);
        }
    }

    private void onTopRightClick(View view) {
        Intent intent = new Intent(this, FortuneDetailActivity.class);
        startActivity(intent);
    }

    private void showTitleBar() {
        titleBarView.setVisibility(View.VISIBLE);
    }


    private void onGroupChatClick(View view1) {
        if (AccountManager.getInstance().isOffServerModel()) {
            AkeyChatUtils.showServerOffDialog(this);
            return;
        }
        Intent intent1 = new Intent();
        intent1.setClass(appContext, UserListActivity.class);
        intent1.putExtra("purpose", "create_group");
        intent1.putExtra("select_a_group_from_more", true);
        startActivity(intent1);
        dismissMorePopupDelayed();
    }

    /**
     * The tag must be set before updateMinePopBadge, which also blanks the text; the count is
     * written afterwards so it stays visible.
     */
    private void setMineBadgeCount(int count) {
        updatePaopaoText.setTag(R.id.mine_pop_two, Boolean.TRUE);
        updateMinePopBadge();
        updatePaopaoText.setText(String.valueOf(count));
    }

    /**
     * On denial, the CAMERA permission name is stored as false in MMKV.
     */
    private void onCameraPermissionResult(Boolean granted) throws Exception {
        if (granted) {
            AkeyChatUtils.startQRCodeScanActivity(getIBaseActivity(), "scan_from_main_activity");
            dismissMorePopupDelayed();
        } else {
            AccountManager.getInstance().getMMKV().putBoolean(Manifest.permission.CAMERA, false);
        }
    }

    private static int compareLongs(Long o1, Long o2) {
        return (int) (o1 - o2);
    }

    /**
     * Sorts the map's sequence keys ascending and appends the matching messages to out. Example:
     * keys {7, 3, 5} append the messages for 3, 5, then 7.
     */
    private void appendSortedMessages(HashMap<Long, ChatMessage> newMsgs, List<ChatMessage> out) {
        Log.debug(TAG, "xyzt keyset " + newMsgs.keySet().size());
        ArrayList<Long> longs = new ArrayList<>(newMsgs.keySet());
        Log.debug(TAG, "xyzt longs " + longs.size());
        Collections.sort(longs, (o1, o2) -> compareLongs(o1, o2));
        for (int i = 0; i < longs.size(); i++) {
            Log.debug(TAG, "xyzt old seq " + longs.get(i) + ",uniq:" + newMsgs.get(longs.get(i)).getUniqueId() + ",seq " + newMsgs.get(longs.get(i)).getmSeqNO());
            out.add(newMsgs.get(longs.get(i)));
        }
    }

    private void onScanClick(View v) {
        // Computed before the permission check. A runtime request is made only when this helper
        // returns true; otherwise a denied permission does nothing more here.
        boolean shouldShowRequestPermissionRationale = AkeyChatUtils.handlePermissionDenied(getIBaseActivity(), getString(R.string.boxtalk_request_camera, AKApplication.getAppName()), Manifest.permission.CAMERA, true);
        if (AkeyChatUtils.judgeThePermission(Manifest.permission.CAMERA)) {
            AkeyChatUtils.startQRCodeScanActivity(getIBaseActivity(), "scan_from_main_activity");
            dismissMorePopupDelayed();
        } else {
            if (shouldShowRequestPermissionRationale) {
                getIBaseActivity().getRxPermissions()
                        .request(Manifest.permission.CAMERA)
                        .as(this.bindAutoDispose())
                        .subscribe(this::onCameraPermissionResult);
            }
        }
    }

    private void unregisterAkeyReceiver() {
        if (receiverRegistered) {
            unregisterReceiver(systemReceiver);
            receiverRegistered = false;
        }
    }

    private void onAddFriendClick(View view) {
        if (AccountManager.getInstance().isOffServerModel()) {
            AkeyChatUtils.showServerOffDialog(this);
            return;
        }
        appContext.startActivity(new Intent(MainActivity.this, AddUserActivity.class));
        dismissMorePopupDelayed();
    }

    /**
     * Sets the dynamic tab badge from "fc_unreadmsg", or 0 when the extra is absent.
     */
    private void updateJwmxUnread(Intent intent) {
        int unRead = intent.getIntExtra("fc_unreadmsg", 0);

        Log.i(TAG, "jwmx updateJWMXTimeLine unRead " + unRead);
        topRgEButton.setBadgeNumber(unRead);
    }

    /**
     * Builds the logged-in UI. It creates the DLP presenter used by the login-event handlers,
     * binds views and tabs, and applies the key button state. On first login it schedules secure
     * mode to open after 300 ms, and it starts the passcode lock when the user has it switched on.
     */
    @SuppressLint("CheckResult")
    private void initView() {
        if (!AKApplication.isAppHadLogin()) {
            Log.w(TAG, "is not login do not here");
            return;
        }
        long start = System.currentTimeMillis();
        dlpLimitPresenter = new BasePresenter(this);
        initLoginSuccessView();
        AKeyManager.showSecModeSwitch(akeyFab);
        AKeyManager.getInstance().noWorkAKeySendScanMessage();
        final boolean isAutoCloseSec = AccountManager.getInstance().isSecurityAutoClose();
        final boolean inSecMode = AKeyManager.isSecurity();
        final boolean isLogin = AKApplication.isAppHadLogin();
        Log.i(TAG, "check flag value,is-auto-close:" + isAutoCloseSec + ",is-security-mode:" + inSecMode + ",is login :" + isLogin);
        // Auto-open needs the button, plain mode active, auto-close off and a first login.
        // onCreate clears the first-login flag later, after this check has already run.
        if (akeyFab != null && !inSecMode && !isAutoCloseSec && isLogin && AKApplication.isFirstLogin()) {
            Observable.timer(300L, TimeUnit.MILLISECONDS, Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::autoOpenSecMode);
        }
        Log.i(TAG, "enter main inter face,time diff:" + (System.currentTimeMillis() - mainCreateTime));
        User me = UserManager.getInstance().getUserMe();
        if (me != null && me.getPasscodeSwitch()) {
            AKeyManager.getInstance().startNowLock();
        }
        // Must run after initLoginSuccessView because applyStartIndex calls setCurrentTab, which
        // relies on the pager set up there.
        initJwmxTabs();
        Log.i(TAG, "check init view time diff:" + (System.currentTimeMillis() - start));
    }


    private void onVideoCallClick(View view) {
        AkeyChatUtils.prepareAVCall(this, null, true, false);
        dismissMorePopupDelayed();
    }

    /**
     * The message tab is null outside the jwmx flavor, but the broadcast is sent either way.
     */
    private void sendJwmxUnreadBroadcast() {
        if (xinyuanMsgTab != null)
            xinyuanMsgTab.setBadgeNumber(unreadMsgNum);

        Intent broadcast = new Intent(JwmxConstants.ACTION_UNREAD_CHANGED);
        broadcast.putExtra("unreadmsg", unreadMsgNum);
        sendBroadcast(broadcast);
        Log.i(TAG, "jwmx updateJWMXUnReadMessages unreadMsgNum " + unreadMsgNum);
    }

    private void onRootViewClick(View view1) {
        dismissMorePopupDelayed();
    }

    /**
     * Re-checks secure mode because 300 ms have passed. The "auto" tag lets the click handler skip
     * logging, and a user with a passcode switched on is not auto-switched.
     */
    private void autoOpenSecMode(Long l) throws Exception {
        //判断是否是安全模式
        if (AKeyManager.isSecurity()) return;
        final User me = UserManager.getInstance().getUserMe();
        if (me != null && !me.getPasscodeSwitch()) {
            akeyFab.setTag("auto");
            akeyFab.performClick();
        }
    }

    /**
     * Mode 3 means the switch succeeded, so a pending outside intent, such as a share waiting for
     * secure mode, is handled now. Nothing happens when plain mode is unsupported.
     */
    private void onSecurityModeSwitched(int mode) {
        if (AccountManager.getInstance().isSupportPlainMode()) {
            switch (mode) {
                case 3:
                    handleIntentAction();
                    break;
                default:
                    getIBaseActivity().showToast(getString(R.string.security_switch_fail_for_net_err));
                    break;
            }
        }
    }

    /**
     * With an ID already set, the tap does nothing. Otherwise it opens the ID editor for the
     * current user's JID and waits for MODIFY_ASIM_ID_REQUEST.
     */
    private void onAkeyIdClick(View v) {
        User me = UserManager.getInstance().getUserMe();
        String akeyId = null;
        if (me != null) {
            akeyId = me.getAkeyId();
        } else {
            Log.e(TAG, "click my AK id but me is null");
        }

        if ((null != akeyId) && (akeyId.length() > 0)) {
            return;
        }

        Intent intent = new Intent(appContext, ModifyAsimIdActivity.class);
        intent.putExtra("user_jid", UserManager.getInstance().getUserMe().getJID());
        startActivityForResult(intent, MODIFY_ASIM_ID_REQUEST);
    }


    /**
     * Result codes: 1 means passcode setup failed, 2 means a network error, and 3 means success,
     * which also replays the pending intent.
     */
    private void onSecurityOpResult(int result) {
        switch (result) {
            case 1:
                getIBaseActivity().showToast(getString(R.string.setup_passcode_failed));
                break;
            case 2:
                getIBaseActivity().showToast(getString(R.string.security_switch_fail_for_net_err));
                break;
            case 3:
                handleIntentAction();
                getIBaseActivity().showToast(getString(R.string.sec_mode_running));
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the io thread from the onCreate timer. Push registration is posted to the UI thread
     * unless the push type is "huawei", and a failed download is only logged.
     */
    private void fetchSeaweedLogin(AccountManager am, Long aLong) throws Exception {
        if (!"huawei".equals(AKApplication.getPushType())) {

            Log.i(TAG, "start get fcm token");
            runOnUiThread(this::registerForGooglePush);
        }
        try {
            am.downLoadSeaweedLogin();
        } catch (Exception e) {
            Log.i(TAG, "downLoadSeaweedLogin failed ,reason is " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * A null bean or an upgrade value of 0 clears the upgrade tag. Otherwise the tag is set and
     * the upgrade dialog is shown the first time UpdateManager has not yet marked it shown.
     */
    private void onUpdateBeanChanged(UpdateBean updateBean) {

        if (updateBean == null || updateBean.getUpgrade() == 0) {
            updatePaopaoText.setTag(R.id.mine_pop_one, Boolean.FALSE);
        } else {
            upgradeAvailable = true;
            updatePaopaoText.setTag(R.id.mine_pop_one, Boolean.TRUE);
            if (!UpdateManager.getInstance().getHasShownAuto()) {
                updateDialog.init();
                UpdateManager.getInstance().setHasShownAuto(true);
            }
        }
        updateMinePopBadge();
    }

    /**
     * Rebuilds the page list. Example with workspace open, news supported and the mine tab:
     * [Session, Contact, News, Mine] becomes [Session, Workspace, Contact, News, Mine] after the
     * insert at 1. The adapter is replaced and the pager reset to TAB_MESSAGE, so callers that
     * want another page must select it afterwards.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupViewPager() {
        clearOldFragments();
        ArrayList<Fragment> pages = new ArrayList<>();
        Log.debug(TAG, "new list " + pages.hashCode());
        pages.add(BaseFragment.newInstance(SessionFragment.class.getSimpleName()));
        pages.add(new ContactFragment());
        if (AccountManager.getInstance().isSupportNews()) {
            pages.add(new NewsFragment());
            tabNewsLayout.setVisibility(View.VISIBLE);
        } else {
            tabNewsLayout.setVisibility(View.GONE);
        }
        if (isMineTabEnabled()) {
            pages.add(new MineFragment());
        }

        if (AccountManager.getInstance().isWorkspaceOpen()) {
            pages.add(1, new WorkspaceFragment());
            refreshWorkspaceName();
            ViewGroup viewGroup = (ViewGroup) findViewById(R.id.main_navigator_bottom_bar);
            tabAppLayout.setVisibility(View.VISIBLE);
        } else {
            tabAppLayout.setVisibility(View.GONE);
        }
        viewPager = findViewById(R.id.fragment_container);
        // A limit of 10 exceeds the page count, so every tab fragment stays alive and the
        // getXxxFragment lookups find them.
        viewPager.setOffscreenPageLimit(10);
        viewPager.setSwipe(false);
        final MainTabAdapter fragmentAdapter = new MainTabAdapter(getSupportFragmentManager(), pages);
        viewPager.setAdapter(fragmentAdapter);
        // clearOldFragments has removed the previous listener, so one listener maps page selection
        // to setCurrentTab.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                setCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        if (fragmentAdapter.getCount() > 0) setCurrentTab(TAB_MESSAGE);
    }

    /**
     * Saves the server carried by the event, then logs out.
     */
    private void confirmServerChange(ForbiddenEnterpriseEvent event, View view) {
        Server serverInfo = event.getS();
        AccountManager.getInstance().setAndSaveServerInfo(serverInfo);
        new LogoutHandler(this, 8, false, true, true).start();
    }

    private void switchToTab(int contactsFragmentIndex) {
        setCurrentTab(contactsFragmentIndex);
    }

    private void onSecModeStopped(boolean isStop) {
        if (isStop) getIBaseActivity().showToast(R.string.sec_mode_stop);
    }

    /**
     * Prompts at most once per day. The stored time is updated before the dialog shows. Example: a
     * stored time from yesterday is replaced with now and the dialog appears; a second call the
     * same day returns.
     */
    private void checkNotificationPermission() {
        if (!getIBaseActivity().isAllowSendNotification()) {
            long timeMillis = DateUtils.getRightTime();
            if (DateUtils.isTheSameDay(timeMillis, AccountManager.getInstance().getMMKV().getLong("checkNotificationPermission_time", 0L))) {
                //当天已经提醒过了
                return;
            } else
                AccountManager.getInstance().getMMKV().putLong("checkNotificationPermission_time", timeMillis);
            getIBaseActivity().showAlertDialog(getString(R.string.check_notify_hint), getString(R.string.go_setting),
                    getString(R.string.cancel),
                    this::onNoticeSettingClick,
                    this::onSettingCancelClick);
        }
    }

    private void onNoticeSettingClick(View v) {
        getIBaseActivity().dismissAlertDialog();
        startActivity(new Intent(this, MessageNoticeSettingActivity.class));
    }

    /**
     * Does nothing unless forward-resume is enabled. The stored table is parsed and trimmed on the
     * io thread. A pending task shows a dialog whose continue button starts the recovery chain.
     * Cancelling, finding nothing pending, or a parse error each clear the stored table.
     */
    public void checkTransFormDialog() {
        if (!AKCAppConfiguration.INSTANCE.forwardResume()) return;
        String oldMsgIds = AccountManager.getInstance().getMMKV().getString(AccountManager.getInstance().transFormTableKey(), "");
        Log.i(TAG, "xyzt all is " + oldMsgIds);
        Observable.just(oldMsgIds)
                .map(MainActivity::parseTransformTable)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<Pair<Boolean, JSONObject>>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        Log.e(TAG, "checkTransFormDialog failed ,e is " + e.getMessage());
                        AkeyChatUtils.logException(e);
                        AccountManager.getInstance().getMMKV().putString(AccountManager.getInstance().transFormTableKey(), "");
                    }

                    private void onCancelTransform(View view) {
                        AccountManager.getInstance().getMMKV().putString(AccountManager.getInstance().transFormTableKey(), "");
                        getIBaseActivity().dismissAlertDialog();
                    }

                    private void onContinueTransform(JSONObject all, View view) {
                        getIBaseActivity().dismissAlertDialog();
                        final ArrayList<String> keys = new ArrayList<>(all.keySet());
                        // Starts from the last key. Example: three tasks start at index 2, and the
                        // chain works down to 0.
                        dealSingleRecoveryTransform(all, keys, all.keySet().size() - 1);
                    }

                    @Override
                    public void onNext(Pair<Boolean, JSONObject> obj) {
                        if (obj.getFirst()) {
                            final JSONObject all = obj.getSecond();
                            getIBaseActivity().showAlertDialog(getString(R.string.recovery_transform_hint),
                                    getString(R.string.continue_btn), getString(R.string.cancel),
                                    (View view) -> onContinueTransform(all, view), (View view) -> onCancelTransform(view), false);
                        } else {
                            Log.i(TAG, "max transForm msgs is zero");
                            AccountManager.getInstance().getMMKV().putString(AccountManager.getInstance().transFormTableKey(), "");
                        }
                    }

                });
    }

    /**
     * Deletes the desktop sessions off the main thread. A call made while one is running is
     * dropped, and any previous observer is disposed first. Only a "success" result shows the
     * success toast and re-queries the online sessions.
     */
    public void deleteDesktopSessions(String sessionId) {
        if (isDeletingSessions) {
            Log.w(TAG, "is loading.");
            return;
        }
        isDeletingSessions = true;
        if (deleteSessionsObserver != null) {
            deleteSessionsObserver.dispose();
        }
        deleteSessionsObserver = new BaseObserver<String>() {
            @Override
            public void onComplete() {
                Log.i(TAG, "onCompleted");
                isDeletingSessions = false;
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                isDeletingSessions = false;
            }

            @Override
            public void onNext(String result) {
                Log.i(TAG, "onNext");
                isDeletingSessions = false;
                if ("success".equals(result)) {
                    EventBusHelper.sendEvent(ToastEventFactory.newToastEvent(R.string.delete_success));
                    queryOnlineDesktopSessions();
                } else {
                    EventBusHelper.sendEvent(ToastEventFactory.newToastEvent(R.string.delete_failed));
                }
            }
        };
        Observable.<String>create(emitter -> deleteDesktopSessionsTask(sessionId, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(deleteSessionsObserver);
    }

    /**
     * Sets the title text, selected tab, search icon, more button and top-right text from the type
     * of fragment at the new index. showTitleBar comes first so that leaving the mall page, which
     * hides the bar, brings it back. With no adapter, only the progress spinner is hidden.
     */
    @Override
    public void doChange(int oldIndex, int newIndex) {
        showTitleBar();
        final MainTabAdapter tabAdapter = getTabAdapter();
        Fragment item;
        if (tabAdapter != null) {
            item = tabAdapter.getItem(newIndex);
        } else {
            item = null;
        }
        circleProgress.setVisibility(View.GONE);
        if (item instanceof SessionFragment) {
            selectTab(tabMessageText);
            titleText.setGravity(Gravity.CENTER);
            titleText.setText(R.string.session_title);
            moreButton.setVisibility(View.VISIBLE);
            topRightText.setVisibility(View.GONE);
            showSearchIcon();
            // Login status 1 shows "connecting" and status 2 shows "pulling", each with the
            // spinner; any other status shows the plain session title.
            int loginStatus = AccountManager.getInstance().getLoginStatus();
            if (loginStatus == 1) {
                circleProgress.setVisibility(View.VISIBLE);
                titleText.setText(getString(R.string.connecting));
            } else if (loginStatus == 2) {
                circleProgress.setVisibility(View.VISIBLE);
                titleText.setText(getString(R.string.pulling));
            } else {
                circleProgress.setVisibility(View.GONE);
                titleText.setText(R.string.session_title);
            }
        } else if (item instanceof ContactFragment) {
            selectTab(tabContactsText);
            titleText.setGravity(Gravity.CENTER);
            titleText.setText(R.string.navi_contacts);
            moreButton.setVisibility(View.VISIBLE);
            topRightText.setVisibility(View.GONE);
            showSearchIcon();
            // needRefreshContact is cleared after the first visit, so later visits rely on events
            // to refresh contacts.
            if (needRefreshContact) {
                ((ContactFragment) item).refreshContact(new RefreshContactEvent(0));
                needRefreshContact = false;
            }
        } else if (item instanceof MineFragment) {
            selectTab(tabMineText);
            titleText.setGravity(Gravity.CENTER);
            titleText.setText(R.string.text_slide_menu_my);
            moreButton.setVisibility(View.VISIBLE);
            topRightText.setVisibility(View.GONE);
            showSearchIcon();
        } else if (item instanceof NewsFragment) {
            selectTab(tabNewsText);
            hideSearchIcon();
            titleText.setGravity(Gravity.CENTER);
            titleText.setText(R.string.news);
            moreButton.setVisibility(View.VISIBLE);
            topRightText.setVisibility(View.GONE);
        } else if (item instanceof WorkspaceFragment) {
            selectTab(tabAppText);
            hideSearchIcon();
            titleText.setGravity(Gravity.CENTER);
            String workspaceName = AccountManager.getInstance().getWorkspaceName(this);
            titleText.setText(workspaceName);
            moreButton.setVisibility(View.VISIBLE);
            topRightText.setVisibility(View.GONE);
        } else if (item instanceof FortuneFragment) {
            selectTab(tabFortuneText);
            hideSearchIcon();
            titleText.setGravity(Gravity.CENTER);
            titleText.setText(R.string.my_fortune);
            // INVISIBLE keeps the more button's space so the title stays centred while the
            // top-right details text shows.
            moreButton.setVisibility(View.INVISIBLE);
            topRightText.setText(R.string.points_details);
            topRightText.setVisibility(View.VISIBLE);
        } else if (item instanceof MallFragment) {
            selectTab(tabMallText);
            hideSearchIcon();
            titleText.setGravity(Gravity.CENTER);
            titleText.setText(R.string.points_mall);
            moreButton.setVisibility(View.VISIBLE);
            topRightText.setVisibility(View.GONE);
            hideTitleBar();
        }
    }

    @Override
    public void finish() {
        // Lets onCreate and onResume see that the activity is finishing and stop their setup.
        finishCalled = true;
        super.finish();
    }

    /**
     * These lookups return the first fragment of the type in the adapter's list, or null when the
     * pager or that page is missing.
     */
    public ContactFragment getContactFragment() {
        final MainTabAdapter tabAdapter = getTabAdapter();
        if (tabAdapter != null) {
            for (Fragment fragment : tabAdapter.getFragmentList()) {
                if (fragment instanceof ContactFragment) {
                    return (ContactFragment) fragment;
                }
            }
        }
        return null;
    }

    public MineFragment getMineFragment() {
        final MainTabAdapter tabAdapter = getTabAdapter();
        if (tabAdapter != null) {
            for (Fragment fragment : tabAdapter.getFragmentList()) {
                if (fragment instanceof MineFragment) {
                    return (MineFragment) fragment;
                }
            }
        }
        return null;
    }

    public SessionFragment getSessionFragment() {
        final MainTabAdapter tabAdapter = getTabAdapter();
        if (tabAdapter != null) {
            for (Fragment fragment : tabAdapter.getFragmentList()) {
                if (fragment instanceof SessionFragment) {
                    return (SessionFragment) fragment;
                }
            }
        }
        return null;
    }

    /**
     * 读取系统属性判断手机语言区域和ROM，返回是否为中国区域的其他ROM
     */
    public boolean getSystemProperty() {
        // Maps the real push type to a system property key or a fixed ROM label; any unlisted type
        // counts as another ROM. Reads "ro.product.locale" and then the ROM property through
        // getprop. The flags needAutoTip and dontUseFcm are set as side effects.
        AccountManager instance = AccountManager.getInstance();
        String realPushType = AKApplication.getRealPushType();
        String propKey = "";
        String rom = null;
        boolean isOtherRom = false;
        switch (realPushType) {
            case "huawei":
                rom = "hw";
                break;
            case "xiaomi":
                propKey = "ro.miui.ui.version.name";
                break;
            case "oppo":
                if (Build.BRAND.toLowerCase().contains("oneplus")) {
                    propKey = "ro.build.version.oplusrom";
                } else {
                    propKey = "ro.build.version.opporom";
                }
                break;
            case "vivo":
                propKey = "ro.vivo.os.version";
                break;
            case "meizu":
                rom = "flyme";
                break;
            default:
                isOtherRom = true;
                break;
        }
        Log.i(TAG, "KEY_CURRENT_FALG is " + propKey);
        boolean result = true;
        boolean resultOnError = false;
        BufferedReader reader = null;
        try {
            Process process = Runtime.getRuntime().exec("getprop ro.product.locale");
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
            String locale = reader.readLine();
            if (propKey.length() > 0) {
                process = Runtime.getRuntime().exec("getprop " + propKey);
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
                rom = reader.readLine();
            }
            boolean isCn = false;
            if (locale != null) {
                locale = locale.toLowerCase();
                Log.i(TAG, "rom is " + rom + ",location is " + locale + "," + isOtherRom);
                isCn = locale.startsWith("zh") && locale.endsWith("cn");
            }
            // A known locale outside zh-…-cn clears needAutoTip, except when the ROM is known and
            // the push type is "vivo". It then returns false. Example: "en-us" gives false.
            if (locale != null && !isCn) {
                if (TextUtils.isEmpty(rom)) {
                    instance.needAutoTip = false;
                } else if (!"vivo".equals(AKApplication.getPushType())) {
                    instance.needAutoTip = false;
                }
                result = false;
            } else {
                // A Chinese or unreadable locale with a known vendor ROM sets dontUseFcm. True
                // comes back only for a readable zh-…-cn locale on an unlisted push type. Example:
                // "zh-cn" with the default push type gives true.
                if (locale != null && !TextUtils.isEmpty(rom) && !isOtherRom) {
                    instance.dontUseFcm = true;
                }
                if (locale == null || !isOtherRom) {
                    result = false;
                }
            }
            // resultOnError is set only after both reads succeed, so an IOException returns false.
            resultOnError = result;
            reader.close();
            return result;
        } catch (IOException e) {
            Log.e(TAG, "Unable to read sysprop " + propKey, e);
            return resultOnError;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(TAG, "Exception while closing InputStream", e);
                }
            }
        }
    }

    @Nullable
    public MainTabAdapter getTabAdapter() {
        // Null until setupViewPager has run, which initLoginSuccessView does.
        if (viewPager == null) {
            Log.w(TAG, "view pager is null");
            return null;
        }
        return (MainTabAdapter) viewPager.getAdapter();
    }

    public WorkspaceFragment getWorkspaceFragment() {
        final MainTabAdapter tabAdapter = getTabAdapter();
        if (tabAdapter != null) {
            for (Fragment fragment : tabAdapter.getFragmentList()) {
                if (fragment instanceof WorkspaceFragment) {
                    return (WorkspaceFragment) fragment;
                }
            }
        }
        return null;
    }

    /**
     * Consumes the pending outside intent. Without a login, it forwards the intent to the launcher
     * and finishes. A SEND action waits for secure mode, and the intent is kept so the mode-3
     * callbacks can call this again. The SEND and VIEW branches clear the intent once handled; the
     * share-action and group-call branches leave it set.
     */
    public void handleIntentAction() {
        boolean appHadLogin = AKApplication.isAppHadLogin();
        if (outsideIntent != null) {
            String action = outsideIntent.getAction();
            if (!appHadLogin) {
                LaunchIntentEvent launchEvent = new LaunchIntentEvent();
                launchEvent.intent = outsideIntent;
                launchEvent.targetClass = AKeyLauncherActivity.class;
                EventBusHelper.sendEvent(launchEvent);
                AkeyChatUtils.startLauncherActivityIntent(outsideIntent, this);
                finish();
                return;
            }
            Log.i(TAG, "action is:" + action);
            if ("android.intent.action.SEND".equals(action)) {
                if (!AKeyManager.isSecurity()) {
                    getIBaseActivity().showToast(getString(R.string.before_share_you_should_open_sec_mode));
                    return;
                }
                handleOutsideIntent(outsideIntent);
                outsideIntent = null;
            } else if ("android.intent.action.VIEW".equals(action)) {
                // Lock mode 3 marks the app as locked, so notLocked is false only then.
                boolean notLocked = AccountManager.getInstance().getLockMode() != 3;
                AkeyChatUtils.handleBrowserOpenEvent(outsideIntent, notLocked, this);
                outsideIntent = null;
            } else if ("com.view.asim.enterprise.ak_share_action".equals(action)) {
                String data = AkeyChatUtils.parseOuterActionData(outsideIntent);
                JSONObject object = null;
                try {
                    object = JSON.parseObject(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A data payload that fails to parse as JSON is ignored after its stack trace is
                // printed.
                if (object != null) {
                    String appId = object.getString("ak_share_app_id");
                    MessageManager.getInstance().queryThirdAppInfo(appId)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new BaseObserver<ThirdAppInfo>() {
                                // The handled flag limits the share to the first app-info result.
                                boolean handled;

                                @Override
                                public void onNext(ThirdAppInfo info) {
                                    Log.i(TAG, "check app info:" + info);
                                    if (handled) {
                                        Log.w(TAG, "ignore this");
                                        return;
                                    }
                                    AkeyChatUtils.handleAKShareIntent(outsideIntent, MainActivity.this);
                                    handled = true;
                                }
                            });
                }
            } else if ("voip_group".equals(outsideIntent.getStringExtra("purpose"))) {
                String caller = outsideIntent.getStringExtra("caller");
                String callStr = outsideIntent.getStringExtra("callStr");
                String callPurpose = outsideIntent.getStringExtra("callPurpose");
                int type = outsideIntent.getIntExtra("type", -1);
                // The group call screen opens only when the MCU still reports members; an empty
                // list means the conference has ended, and a toast is shown.
                VoIpManager.getInstance().queryMCUMember(callStr)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new BaseObserver<ArrayList<String>>() {
                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                                Log.i(TAG, "queryMCUMember failed,e is " + e.getMessage());
                            }

                            @Override
                            public void onNext(ArrayList<String> members) {
                                if (members.size() > 0) {
                                    Log.i(TAG, "queryMCUMember is " + members);
                                    VoIpManager.getInstance().startCallActivity(caller, callStr, callPurpose, type);
                                } else {
                                    showToast(getString(R.string.voip_conf_gone));
                                    Log.i(TAG, "queryMCUMember is empty");
                                }
                            }
                        });
            } else {
                Log.i(TAG, "no voip_group");
                IntentManager.getSingleton().checkAVPushIntent();
                // Pending VoIP messages are checked only when the call screen is not the top
                // activity.
                if (!(AKApplication.getTopActivity() instanceof CallActivity)) {
                    MessageManager.getInstance().chechkCurrentVoipMessage(this);
                }
            }
        } else {
            // Reached when the intent was consumed earlier or none existed. With no login and no
            // connection, the launcher takes over.
            if (!appHadLogin && XMPPConnectionManager.Companion.getInstance().getConnection() == null) {
                AkeyChatUtils.startLauncherActivityIntent(outsideIntent, this);
                finish();
                return;
            }
            Log.w(TAG, "main intent is null1");
        }
    }

    public void handleLicenseChangedForSessionFragment(LicenseChangedEvent event) {
        SessionFragment sessionFragment = getSessionFragment();
        if (sessionFragment != null) {
            sessionFragment.handleLicenseChanged(event);
        }
    }

    public void handleWorkspaceChangedEvent(WorkspaceChangedEvent event) {
        WorkspaceFragment workspaceFragment = getWorkspaceFragment();
        if (workspaceFragment != null) {
            workspaceFragment.handleWorkspaceChangedEvent(event);
        }
    }

    /**
     * Binds the title bar, bottom tabs and tip bar, wires their listeners, then calls
     * setupViewPager. The tab layouts must be looked up first, because setupViewPager shows or
     * hides the news and workspace layouts. The FCM tip bar starts hidden and its close flags are
     * loaded from MMKV.
     */
    public void initLoginSuccessView() {
        if (isMineTabEnabled()) {
            tabMineLayout = this.findViewById(R.id.tab_mine_layout);
            tabMineLayout.setVisibility(View.VISIBLE);
            tabMineText = this.findViewById(R.id.tab_mine);
        }
        updatePaopaoText = this.findViewById(R.id.update_paopao_txt);
        //底部按钮
        this.tabMessageLayout = this.findViewById(R.id.tab_message_layout);
        this.tabFortuneLayout = this.findViewById(R.id.tab_fortune_layout);
        this.tabMallLayout = this.findViewById(R.id.tab_mall_layout);
        this.tabAppLayout = this.findViewById(R.id.tab_app_layout);
        this.tabContactsLayout = this.findViewById(R.id.tab_contacts_layout);
        this.tabNewsLayout = this.findViewById(R.id.tab_news_layout);
        this.tabMeLayout = this.findViewById(R.id.tab_me_layout);

        this.tabMessageText = this.findViewById(R.id.tab_message);
        this.tabContactsText = this.findViewById(R.id.tab_contacts);
        this.tabNewsText = this.findViewById(R.id.tab_news);
        this.tabFortuneText = this.findViewById(R.id.tab_fortune);
        this.tabMallText = this.findViewById(R.id.tab_mall);
        this.tabMeText = this.findViewById(R.id.tab_me);

        topRightText = findViewById(R.id.topRightTV);
        topRightText.setOnClickListener(this::onTopRightClick);
        tabAppText = this.findViewById(R.id.tab_app);

        this.messagePaoPaoText = this.findViewById(R.id.message_paopao_txt);
        this.messagePaoPaoText.setOnClickListener(this::onMessagePaoPaoClick);
        moreButton = this.findViewById(R.id.more_btn);
        this.moreButton.setOnClickListener(this::onMoreClick);
        titleMenuIcon = findViewById(R.id.ivTitleName);
        if (isMineTabEnabled()) {
            titleMenuIcon.setVisibility(View.GONE);
        }
        titleText = this.findViewById(R.id.tv_main_title);
        mainTitleLayout = this.findViewById(R.id.main_title_layout);
        circleProgress = findViewById(R.id.circle_progress);
        circleProgress.setVisibility(View.GONE);

        searchIcon = (ImageView) this.findViewById(R.id.iv_search);
        akeyFab = (FloatActionButton) this.findViewById(R.id.aukey_online_img);

        titleBarView = findViewById(R.id.rl_title_bar);

        searchIcon.setOnClickListener(this::onSearchClick);
        titleMenuIcon.setOnClickListener(this::onMenuClick);
        titleMenuIcon.setOnLongClickListener(this::onTitleLongClick);

        // The title long press toggles secure mode only where plain mode is supported.
        if (AccountManager.getInstance().isSupportPlainMode())
            mainTitleLayout.setOnLongClickListener(this::onSecLongClick);
        // Despite the handler's name, this is a plain click listener on the floating key button;
        // autoOpenSecMode triggers it through performClick.
        akeyFab.setOnClickListener(this::onAkeyButtonLongClick);
        setupViewPager();

        //start fcm
        fcmTipsLayout = findViewById(R.id.fcm_tips);
        fcmTipText = findViewById(R.id.fcm_tip_text);
        hadCloseFcmTips = AccountManager.getInstance().getMMKV().getBoolean("had_close_fcm_tips", false);
        hadCloseAutoTips = AccountManager.getInstance().getMMKV().getBoolean("had_close_auto_tips", false);
        fcmTipsLayout.setVisibility(View.GONE);
        findViewById(R.id.fcm_tip_close_button).setOnClickListener(this::onFcmTipsCloseClick);
        findViewById(R.id.fcm_tips_btn).setOnClickListener(this::onFcmTipsClick);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, and it needs a user, either the cached one or the current
        // one, cloned. Without one, every request code is ignored.
        if (resultCode == RESULT_OK) {
            User currentUser = null;
            if (this.currentUser != null) {
                currentUser = this.currentUser.clone();
            } else if (UserManager.getInstance().getUserMe() != null) {
                currentUser = UserManager.getInstance().getUserMe().clone();
            }
            if (null == currentUser) return;
            switch (requestCode) {
                case MODIFY_ASIM_ID_REQUEST:
                    refreshAkeyIdView();
                    if (data != null && data.getExtras().getBoolean("share_asim_id")) {
                        //需要邀请用户
                        ShareHelper shareHelper = new ShareHelper(this, appContext);
                        shareHelper.startShare(true, data.getExtras().getString("modify_asim_id"));
                    }
                    break;
                case VERIFY_SECURITY_CODE_REQUEST:
                    // The entered passcode is checked with the "akey.passcode.secmode" purpose;
                    // onSecurityOpResult reports the outcome.
                    String code = data.getStringExtra("passcode");
                    AKeyManager.getInstance().verifySecurityCode(getIBaseActivity(), "akey.passcode.secmode", code,
                            Akeychat.SecurityOperate.OpenSafeMode, this::onSecurityOpResult);
                    break;
                case AkeyChatUtils.REQUEST_SELECT_USER:
                    // Uses the outside intent kept from handleIntentAction together with the
                    // chosen recipients in data.
                    AkeyChatUtils.sendAKShareToFeedback(outsideIntent, data);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Each branch walks the fragment list to the first fragment of the tab's type and selects
        // that index. When none matches, the count runs on to the list size.
        final MainTabAdapter adapter = this.getTabAdapter();
        if (adapter == null) {
            Log.w(TAG, "adapter is null do not response for click");
            return;
        }
        ArrayList<Fragment> fragmentList = adapter.getFragmentList();
        if (view == tabMessageLayout || view.getId() == R.id.tab_message) {
            int index = 0;
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof SessionFragment) break;
                index++;
            }
            setCurrentTab(index);
        } else if (view == tabContactsLayout || view.getId() == R.id.tab_contacts) {
            int index = 0;
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof ContactFragment) break;
                index++;
            }
            setCurrentTab(index);
        } else if (view == tabNewsLayout || view.getId() == R.id.tab_news) {
            int index = 0;
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof NewsFragment) break;
                index++;
            }
            setCurrentTab(index);
        } else if (view == tabAppLayout) {
            int index = 0;
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof WorkspaceFragment) break;
                index++;
            }
            setCurrentTab(index);
        } else if (view == tabFortuneLayout || view.getId() == R.id.tab_fortune) {
            int index = 0;
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof FortuneFragment) break;
                index++;
            }
            setCurrentTab(index);
        } else if (view == tabMallLayout || view.getId() == R.id.tab_mall) {
            int index = 0;
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof MallFragment) break;
                index++;
            }
            setCurrentTab(index);
        } else if (view == tabMineLayout || view.getId() == R.id.tab_mine) {
            int index = 0;
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof MineFragment) break;
                index++;
            }
            setCurrentTab(index);
        }
    }

    @SuppressLint("CheckResult")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Stored before super.onCreate so that anything the base class triggers can already reach
        // this instance.
        appContext = this;
        startIntent = getIntent();
        instanceRef = new WeakReference<>(this);

        Log.i(TAG, "before " + ScreenInfoUtils.getScreenInfo(this));
        super.onCreate(savedInstanceState);
        Log.i(TAG, "after " + ScreenInfoUtils.getScreenInfo(this));
        // Without a login, the purpose extra, which may be null, goes to the launcher and this
        // activity finishes at once.
        if (AKApplication.isAppHadLogin()) {
            if (RomUtils.isMeizuFlymeOS()) {
                getIBaseActivity().translucentStatusBar();
            }
        } else {
            outsideIntent = startIntent.getParcelableExtra("enter_main_activity_purpose_key");
            AkeyChatUtils.startLauncherActivityIntent(outsideIntent, this);
            finish();
            return;
        }

        // FLAG_SECURE blocks screenshots and screen recording of this window. It is added in
        // non-debug builds when the configuration does not report the current server as secure.
        if (!AKApplication.isAppDebug() && !AKCAppConfiguration.INSTANCE.isSecure(AccountManager.getInstance().getServerId())) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_main);

        beepSearchText = findViewById(R.id.beepSearch);
        initStatusBar();

        // The purpose extra takes priority; without it, the start intent itself becomes the
        // outside intent.
        outsideIntent = startIntent.getParcelableExtra("enter_main_activity_purpose_key");
        Log.i(TAG, "check start intent:" + startIntent + ",purpose:" + outsideIntent);
        if (outsideIntent == null) outsideIntent = startIntent;

        // handleIntentAction may call finish, which sets finishCalled; setup stops here in that
        // case.
        handleIntentAction();
        if (finishCalled) {
            Log.i(TAG, "we will finish main activity so return");
            return;
        }

        if (!AKApplication.isAppHadLogin()) {
            clearOldFragments();
            Log.w(TAG, "is not login do not here");
            return;
        }
        AkeyChatUtils.checkTimeDiff(System.currentTimeMillis() - AKApplication.launchTime,
                "from application init and main activity create start");

        mainCreateTime = System.currentTimeMillis();
        // Order matters here. The receiver and views come first, and the EventBus registration
        // follows. Registering delivers any pending sticky events at once, and the login handlers
        // need the dlpLimitPresenter that initView creates.
        registerAkeyReceiver();
        initView();
        EventBus.getDefault().register(this);
        IntentManager.getSingleton().handleChatIntent();
        AKeyManager.getInstance().startNowLock(this);
        final AccountManager am = AccountManager.getInstance();
        // The 15 ms timer runs on the io scheduler, so the seaweed download happens off the main
        // thread, while push registration is posted to the main thread.
        Observable.timer(15L, TimeUnit.MILLISECONDS, Schedulers.io())
                .subscribe((aLong -> fetchSeaweedLogin(am, aLong)));

        saveFlutterCalculatorName();
        // Observed with the activity as lifecycle owner, so updates stop when it is destroyed.
        UpdateManager.getInstance().getUpdateBeanLiveData()
                .observe(this, beanRes -> {
                    this.onUpdateBeanChanged(beanRes);
                });
        Log.i(TAG, "current patch is " + getSharedPreferences("hotFixTime", MODE_PRIVATE).getInt("hotFixPatch", 0));
        refreshUpgradeHint();
        refreshAkeyStatusView();
        AKApplication.initRootPath();
        // Cleared after initView has read it, so the timed auto-open of secure mode is scheduled
        // once per first login.
        AKApplication.setFirstLogin(false);
        checkNotificationPermission();

        Log.debug(TAG, "supportFeedback " + AccountManager.getInstance().supportNormalFeedback());
        Log.debug(TAG, "server version is " + AccountManager.getInstance().getServerVersion());
    }


    @Override
    public void onDestroy() {
        // Dismisses the popup so its window does not outlive the activity, then undoes each
        // registration made in onCreate.
        super.onDestroy();
        if (this.morePopupWindow != null) this.morePopupWindow.dismiss();
        unregisterAkeyReceiver();
        if (null != dlpLimitPresenter)
            dlpLimitPresenter.destroy();
        if (instanceRef != null) {
            instanceRef.clear();
        }
        instanceRef = null;
        EventBusHelper.unregister(this);
    }


    /**
     * Runs on an EventBus background thread because it calls the server to update public info. A
     * null response restores the previous user and reports failure; the result event is then
     * handled on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(ChangeMyInfoEvent event) {
        User oldUser = event.oldUser;
        User userMe = UserManager.getInstance().getUserMe();
        if (oldUser == null || userMe == null) {
            Log.w(TAG, "a user is null,old:" + oldUser + ",new :" + userMe);
            return;
        }
        //change my info
        Akeychat.UserPublicSetResponse res = UserManager.getInstance()
                .updateUserPublicInfo(userMe, event.type, null);
        if (res == null) {
            UserManager.getInstance().setUserMe(oldUser);
            EventBusHelper.sendEvent(new ChangeMyInfoResultEvent(false, event.type, null));
        } else {
            EventBusHelper.sendEvent(new ChangeMyInfoResultEvent(true, event.type, res));
        }
        try {
            EventBusHelper.sendEvent(new UserInfoUpdatedEvent("update.info"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DlpSupportEvent event) {
        //更新显示界面
        updateDlpIcon(event.getSupport());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //屏蔽按下返回键的操作，隐藏到后台
        if (keyCode == KeyEvent.KEYCODE_BACK && (menu == null || !menu.isMenuShowing())) {
            Log.i("TAG", "key code back");
            //如果有用户通话，则不锁屏
            if (CallManager.getInstance().getmCurrentCallUser() != null) {
                Log.w(TAG, "there is a user is callling.");
                return true;
            }
            moveTaskToBack(true);
            //此处屏蔽返回键的退场动画
            overridePendingTransition(0, 0);
            // Going to the background closes secure mode when auto-close is on.
            if (AccountManager.getInstance().isSecurityAutoClose() && AKeyManager.isSecurity()) {
                new CloseSecModeTask(appContext, this::onSecModeStopped, false).exec();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            //当菜单显示，将菜单隐藏
            if (menu != null) {
                menu.toggle();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Returns early without a login or when finishing. Otherwise it checks for a language
        // change, refreshes the key status except on the first resume, lets the DLP presenter
        // re-check login, and posts the daily statistics once per day.
        super.onResume();
        if (!AKApplication.isAppHadLogin()) {
            Log.w(TAG, "is not login");
            return;
        }
        if (finishCalled) {
            Log.i(TAG, "we will finish main activity so return");
            return;
        }
        //获取系统语言
        String currentLanguage = LanguageManager.getLanguage();
        String languageForService = AccountManager.getInstance().getLanguage();
        Log.i(TAG, "language is " + currentLanguage + ",current is " + languageForService);
        if (!TextUtils.isEmpty(languageForService)) {
            if (!languageForService.equals(currentLanguage)) {
                // getChooseLan() of 0 is the case where the app restarts itself. After a 2-second
                // notice it relaunches the launch intent, clears the badge and kills the process
                // so the new language loads from a fresh start.
                if (AccountManager.getInstance().getChooseLan() == 0) {

                    AKeyDialog ad = new AKeyDialog(this);
                    ad.setTip(getString(R.string.quit_hint));
                    ad.setCanceledOnTouchOutside(false);
                    ad.show();
                    Observable.timer(2L, TimeUnit.SECONDS, Schedulers.io())
                            .subscribe(new BaseObserver<Long>() {
                                @Override
                                public void onError(Throwable e) {
                                    super.onError(e);
                                }

                                @Override
                                public void onNext(Long value) {
                                    Log.d("xyz", "restart");
                                    Intent i = appContext.getPackageManager()
                                            .getLaunchIntentForPackage(appContext.getPackageName());
                                    if (i != null) {
                                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        appContext.startActivity(i);
                                    } else
                                        Log.e(TAG, "restart failed");
                                    BadgeManager.getSingleton().clearBadge(appContext);

                                    android.os.Process.killProcess(android.os.Process.myPid());
                                }
                            });
                }

            }
        }

        if (skipNextResumeCheck)
            skipNextResumeCheck = false;
        else
            refreshAkeyStatusView();
        if (null != dlpLimitPresenter)
            dlpLimitPresenter.checkLoginStatusAndHintIfNecessary();
        long now = DateUtils.getRightTime();
        // The report time is stored before posting, so the statistics are sent once per day.
        if (!DateUtils.isTheSameDay(now, DailyReportManager.Companion.getInstance().getReportTime())) {
            Log.d(TAG, "today may not count report, we start report");
            DailyReportManager.Companion.getInstance().setReportTime(DateUtils.getRightTime());
            DailyReportManager.Companion.getInstance().postStatistics();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Fills the slide menu with the current user and returns when the menu does not exist. It
     * falls back to the locally stored user for the account name. When that is missing too, it
     * requests a RefreshUserEvent and stops.
     */
    public void refreshMyInfoView() {
        if (menu == null) {
            Log.w(TAG, "menu is null,give up refresh my info view");
            return;
        }
        groupSendView = menuView.findViewById(R.id.tv_broadcast_message);
        findViewById(R.id.tvVipSatellite).setVisibility(View.GONE);
        findViewById(R.id.tvCheckMyPosition).setVisibility(View.GONE);
        currentUser = UserManager.getInstance().getUserMe();

        if (currentUser == null) {
            Log.w(TAG, "getUserMe is null so need not update my info.");
            currentUser = UserManager.getInstance().getLocalUserMe(AccountManager.getInstance().getUsername());
            if (currentUser == null) {
                Log.w(TAG, " dbUser is null so need not update my info.");
                EventBusHelper.sendEvent(new RefreshUserEvent());
                return;
            }
        }

        Log.i(TAG, "check my binding id:" + currentUser.getBindingID());

        refreshAkeyIdView();
        if (currentUser.getNickName() == null) {
            nickNameText.setVisibility(View.GONE);
        } else {
            String nickName = currentUser.getNickName();
            if (nickNameText != null) {
                nickNameText.setText(nickName);
            } else {
                Log.w(TAG, "my nick name txt is null ,so pls check your code");
            }
            nickNameText.setTextColor(getResources().getColor(R.color.white));
        }

        if (currentUser.getGender() != null) {

            int gender = R.drawable.ic_male_white;

            // A gender equal to the Female enum name picks the female icon and background; any
            // other non-null value uses the male ones.
            if (currentUser.getGender().equals(Akeychat.Sex.Female.toString())) {
                gender = R.drawable.ic_female_white;
                findViewById(R.id.rl_bg).setBackgroundResource(R.drawable.bg_menu_female);
            } else {
                findViewById(R.id.rl_bg).setBackgroundResource(R.drawable.bg_menu_male);
            }
            genderIcon.setImageResource(gender);
        }
        EnterpriseInfo enterpriseInfo = EnterpriseManager.getInstance().getCurrentEnterpriseInfo();
        if (enterpriseInfo != null && !StringUtils.isEmptyString(enterpriseInfo.enterpriseName)) {
            enterpriseNameText.setText(enterpriseInfo.enterpriseName);
            enterpriseNameText.setOnClickListener(view -> onEnterpriseClick(enterpriseInfo, view));

        }
        //判断我是否有组织邀请码权限
        final String roleId = currentUser.getUser_role_id();
        final Role role = RoleManager.getInstance().getRoleByIdFromDam(roleId);

        final TextView tvShareInviteCode = (TextView) findViewById(R.id.tv_share_invite_code);
        // The invite-code entry is enabled when the role allows sharing invitation codes or no
        // role is found.
        if (role != null) {
            if (role.isShare_invitation_code()) {
                tvShareInviteCode.setEnabled(true);
                tvShareInviteCode.setTextColor(getResources().getColor(R.color.slide_menu_light_txt_color));
            } else {
                tvShareInviteCode.setEnabled(false);
                tvShareInviteCode.setTextColor(getResources().getColor(R.color.grey));
            }
        } else {
            //当role为NULL的时候 给一个默认的为可用状态
            tvShareInviteCode.setTextColor(getResources().getColor(R.color.slide_menu_light_txt_color));
            tvShareInviteCode.setEnabled(true);
        }

        if (!isMineTabEnabled()) {
            tvShareInviteCode.setVisibility(View.VISIBLE);
        }

        tvShareInviteCode.setOnClickListener(this::onInviteCodeClick);
        updateGroupSendVisibility(role);

        updateMasterDeviceView();

        enterpriseLayout.setVisibility(View.GONE);
        ImageLoader.getInstance().displayUserAvatar(currentUser, avatarView);
        updateDlpIcon(isDlpSupported());
    }

    /**
     * Skips FCM when dontUseFcm is set and push has already succeeded, and also when no discover
     * instance exists or its location is "cn". Otherwise the registrar's callback shows the tip
     * bar, unless the user closed it, and at most one dialog per outcome. Each dialog is marked
     * shown in MMKV so it appears once.
     */
    public void registerForGooglePush() {
        if (AccountManager.getInstance().dontUseFcm && AccountManager.getInstance().isSuccessForPush()) {
            Log.i(TAG, "dontUseFcm is true,drop fcm");
            return;
        }

        AKCDiscoverInstance instance = AKCDiscoverInstance.Companion.queryDiscoverInstanceBy(AKCDiscoverManager.Companion.getInstance().getLastServerSearchKey());

        if (instance != null && !"cn".equalsIgnoreCase(instance.getLocation())) {

            AKeyDialog dialog = new AKeyDialog(this);
            dialog.setNegativeButton(getString(R.string.cancel), (View v) -> onCancelDialogClick(dialog, v));
            dialog.setPositiveButton(getString(R.string.know_detail), (View v) -> onKnowDetailClick(dialog, v));

            Log.i(TAG, "google " + AccountManager.getInstance().isSuccessForPush());

            fcmTipText.setText(getString(R.string.fire_base_tips));

            // Three outcomes are handled: a failure, a success with a non-empty token, and a
            // success with an empty token. The dialog is shown through runOnUiThread because the
            // callback thread is not fixed.
            AsyncAction<Pair<Boolean, String>, String> then = new AsyncAction<Pair<Boolean, String>, String>() {
                @Override
                public String invoke(Pair<Boolean, String> booleanStringPair) {
                    if (!booleanStringPair.getFirst()) {
                        Log.i(TAG, "registerForGooglePush failed,reason is " + booleanStringPair.getSecond());
                        if (!hadCloseFcmTips) {
                            fcmTipsLayout.setVisibility(View.VISIBLE);
                        }
                        if (!AccountManager.getInstance().getMMKV().getBoolean("had_close_fcm_dialog_two", false)) {
                            AccountManager.getInstance().fcmTipShown = true;
                            AccountManager.getInstance().getMMKV().putBoolean("had_close_fcm_dialog_two", true);
                            dialog.setTip(getString(R.string.tips_for_fcm));
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.show();
                                }
                            });
                        }
                    } else {
                        String token = booleanStringPair.getSecond();
                        Log.i(TAG, "google register success ,token is " + token);
                        if (!TextUtils.isEmpty(token)) {
                            if (AccountManager.getInstance().needAutoTip) {
                                fcmTipText.setText(getString(R.string.fire_base_tip_one));
                                if (!hadCloseAutoTips) {
                                    AccountManager.getInstance().fcmTipShown = true;
                                    fcmTipsLayout.setVisibility(View.VISIBLE);
                                }
                                if (!AccountManager.getInstance().getMMKV().getBoolean("had_close_fcm_dialog_one", false)) {
                                    AccountManager.getInstance().getMMKV().putBoolean("had_close_fcm_dialog_one", true);
                                    AccountManager.getInstance().fcmTipShown = true;
                                    dialog.setTip(getString(R.string.tips_for_auto));
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialog.show();
                                        }
                                    });
                                }
                            }
                            // A non-empty token marks FCM as the push route, reports the token to
                            // the push manager as "fcm" and, on API 26 and above, creates the
                            // high-importance notification channel it posts to.
                            AccountManager.getInstance().isFcmPush = true;
                            AccountManager.getInstance().getMMKV().putBoolean("is_fcm_push", true);
                            AKPushManager.Companion.getInstance().registerSuccess(token, "fcm");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                String channelId = getString(R.string.fire_base_channel_id);
                                NotificationChannel channel = new NotificationChannel(channelId, "Google push",
                                        NotificationManager.IMPORTANCE_HIGH);
                                NotificationManager notificationManager =
                                        getSystemService(NotificationManager.class);
                                notificationManager.createNotificationChannel(channel);
                            }
                        } else {
                            if (!hadCloseFcmTips) {
                                fcmTipsLayout.setVisibility(View.VISIBLE);
                            }
                            if (!AccountManager.getInstance().getMMKV().getBoolean("had_close_fcm_dialog_three", false)) {
                                AccountManager.getInstance().getMMKV().putBoolean("had_close_fcm_dialog_three", true);
                                AccountManager.getInstance().fcmTipShown = true;
                                dialog.setTip(getString(R.string.tips_for_fcm));
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.show();
                                    }
                                });
                            }
                        }
                    }
                    return "";
                }
            };

            // Called when the registrar reports failure; it follows the same pattern, with its own
            // once-only MMKV flag.
            AsyncAction<String, String> onerror = new AsyncAction<String, String>() {
                @Override
                public String invoke(String s) {
                    if (!hadCloseFcmTips) {
                        fcmTipsLayout.setVisibility(View.VISIBLE);
                    }
                    if (!AccountManager.getInstance().getMMKV().getBoolean("had_close_fcm_dialog_four", false)) {
                        AccountManager.getInstance().getMMKV().putBoolean("had_close_fcm_dialog_four", true);
                        AccountManager.getInstance().fcmTipShown = true;
                        dialog.setTip(getString(R.string.tips_for_fcm));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.show();
                            }
                        });
                    }
                    return s;
                }
            };

            FcmRegistrar.getInstance().registerFcm(new FcmRegisterCallback() {
                @Override
                public void onComplete(boolean success, String result) {
                    then.invoke(new Pair<>(success, result));
                }

                @Override
                public void onFailed() {
                    onerror.invoke("");
                }
            });
        } else {
            Log.i(TAG, "phone is cn,ip is cn,drop registerForGooglePush");
        }
    }

    /**
     * Updates the session badge and the stored count. Example: 150 shows "99+", 7 shows "7", and 0
     * or less hides it. The count is also broadcast for jwmx. A missing badge view logs a stack
     * trace and keeps the old count.
     */
    public void setMessagePaoPao(int count) {
        if (messagePaoPaoText == null) {
            new Exception("check-your-code-pls").printStackTrace();
            return;
        }
        if (count > 0) {
            Log.d(TAG, "total unread message " + count);
            String paoPaoTxt = count + StringUtils.getEmptyStr();
            if (count > 99)
                paoPaoTxt = "99+";
            messagePaoPaoText.setText(paoPaoTxt);
            messagePaoPaoText.setVisibility(View.VISIBLE);
        } else {
            messagePaoPaoText.setVisibility(View.GONE);
        }
        this.unreadMsgNum = count;
        sendJwmxUnreadBroadcast();
    }

    @Override
    public void showLoginResultDialog(String message, int code) {
        // Codes 1001, 1004 and 62 use the shared alert dialog with their own buttons. Any other
        // code uses loginResultDialog, which is built once: the code its positive button checks is
        // the one from that first call. This dialog also closes every other activity.
        if (code == 1001) {
            getIBaseActivity().showAlertDialog(message, getString(R.string.go_setting), getString(R.string.cancel), this::onGotoSettingClick, this::onCancelClick);
        } else if (1004 == code) {
            getIBaseActivity().showAlertDialog(message, getString(R.string.search_again), getString(R.string.cancel), this::onSearchAgainClick, this::onDismissClick);
        } else if (62 == code) {
            getIBaseActivity().showAlertDialog(message, getString(R.string.recover_account), getString(R.string.cancel), this::onRecoverAccountClick, this::onLogoutConfirmClick);
        } else {
            if (this.loginResultDialog == null) {
                loginResultDialog = new AKeyDialog(this);
                loginResultDialog.setCanceledOnTouchOutside(false);
                loginResultDialog.setOnDismissListener(this::onSecurityDialogDismiss);
                loginResultDialog.setPositiveButton(getString(R.string.ensure), (View v) -> onDeleteAccountClick(code, v));
            }

            loginResultDialog.setTitle(AKApplication.getAppName());
            loginResultDialog.setMessage(message);
            loginResultDialog.show();

            AKApplication.finishOtherActivityExceptMain();
        }
    }

    @Override
    public void showLoginResultDialogHasDetailErrorInfo(AKLoginException exception, int loginStatus) {
        // Shares loginResultDialog with showLoginResultDialog, so whichever creates it first fixes
        // its button and dismiss listeners. Without a detail string, the description becomes the
        // tip; with one, it becomes the title.
        if (loginResultDialog == null) {
            loginResultDialog = new AKeyDialog(this);
            loginResultDialog.setCanceledOnTouchOutside(false);
            loginResultDialog.setOnDismissListener(this::onLoginDialogDismiss);
            loginResultDialog.setPositiveButton(getString(R.string.know), (View v1) -> onRetryLoginClick(v1));
        }
        if (TextUtils.isEmpty(AKLoginException.getStr(exception))) {
            loginResultDialog.setTip(exception.des);
        } else {
            loginResultDialog.setTitle(exception.des);
            loginResultDialog.setMessage(AKLoginException.getStr(exception));
        }
        loginResultDialog.show();

        AKApplication.finishOtherActivityExceptMain();
    }


    /**
     * The description argument is unused; the dialog shows only when the cached update bean
     * reports an upgrade.
     */
    @Override
    public void showUpgradeHintDialog(String des) {
        final UpdateBean bean = (UpdateBean) UpdateManager.getInstance().getUpdateBeanLiveData().getValue();
        if (null != bean && bean.getUpgrade() != 0) {
            updateDialog.init();
        }
    }

    /**
     * Locks or unlocks the slide menu's swipe as the event asks; nothing happens when the menu
     * does not exist.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SlidingLockEvent event) {
        if (menu == null) {
            Log.w(TAG, "menu is null");
            return;
        }
        if (event.locked) {
            menu.setSlidingEnabled(false);
        } else {
            menu.setSlidingEnabled(true);
        }

    }

    /**
     * Removing the sticky event after handling keeps it from firing again on a later registration.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(TransformRecoveryEvent event) {
        checkTransFormDialog();
        EventBus.getDefault().removeStickyEvent(event);
    }

    /**
     * On success, it stores the new version code, maps the thumbnail to the full avatar, saves the
     * user, records the sync version and refreshes the mine tab. On failure, type 1 is an avatar
     * upload and gets its own toast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final ChangeMyInfoResultEvent respEvent) {
        if (null == respEvent) return;
        int code = respEvent.type;
        if (respEvent.success) {
            User userMe = UserManager.getInstance().getUserMe();
            if (userMe == null) {
                Log.w(TAG, "user is null cancel");
                return;
            }
            userMe.setVersionCode(respEvent.response.getVersioncode());
            ImageLoader.getInstance().addIntoMap(userMe.getHeadImgThumb(), userMe.getHeadImg());
            UserManager.getInstance().setUserMe(userMe);
            SyncManager.getSingleton().updateSyncInfo("my_public_info", userMe.getVersionCode());
            refreshMineTab();
        } else {
            //上传头像失败
            if (code == 1) {
                EventBusHelper.sendEvent(ToastEventFactory.newToastEvent(getString(R.string.update_avatar_fail)));
            } else {
                EventBusHelper.sendEvent(ToastEventFactory.newToastEvent(getString(R.string.update_user_me_fail)));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AKeyStatusChangedEvent event) {
        refreshAkeyStatusView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RefreshMineEvent event) {
        refreshMineTab();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final LoginEvent event) {
        // dlpLimitPresenter is created in initView, which onCreate runs before registering for
        // events.
        dlpLimitPresenter.handleLoginResult(event);
    }

    /**
     * The sticky result becomes a LoginEvent for the presenter and is then removed so it is
     * handled once.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(StickyLoginResultEvent event) {
        dlpLimitPresenter.handleLoginResult(new LoginEvent(event.getCode(), event.getStr()));
        EventBus.getDefault().removeStickyEvent(event);
    }

    /**
     * The dialog cannot be dismissed by an outside touch; confirming saves the event's server and
     * logs out.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final ForbiddenEnterpriseEvent event) {
        Log.d(TAG, "xyz enterprise type is forbidden");
        AKeyDialog dialog = new AKeyDialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage(getString(R.string.forbidden_enterprise));
        dialog.setTitle(getString(R.string.warning));
        dialog.setPositiveButton(getString(R.string.cfm_btn), (View view) -> confirmServerChange(event, view));
        dialog.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(OrganizationBeanSyncEvent organizationBeanSyncEvent) {
        if (organizationBeanSyncEvent.bean == null) {
            Log.w(TAG, "illegal org bean");
            return;
        }

        if (organizationBeanSyncEvent.type != OrganizationBeanSyncEvent.TYPE_MINE) {
            Log.w(TAG, "not my event");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DesktopSessionsSyncEvent desktopSessionsSyncEvent) {
        queryOnlineDesktopSessions();
    }

    /**
     * Adds or removes the workspace page to match the account setting. Opening rebuilds the pager
     * when the page is missing, which resets it to the first tab. Closing rebuilds and steps the
     * selection back one. Example: News at 3 in [Session, Workspace, Contact, News, Mine] becomes
     * 2 in the rebuilt list, and the workspace at 1 becomes 0.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(WorkspaceChangedEvent event) {
        final boolean isWorkspaceOpen = AccountManager.getInstance().isWorkspaceOpen();
        final MainTabAdapter tabAdapter = getTabAdapter();
        if (tabAdapter == null) {
            Log.i(TAG, "WorkspaceChangedEvent failed,adapter is null");
            return;
        }
        ArrayList<Fragment> fragments = tabAdapter.getFragmentList();
        if (fragments == null) return;
        if (isWorkspaceOpen) {
            // remove all and recreate.
            boolean haveAppTab = false;
            for (Fragment fragment : fragments) {
                if (fragment instanceof WorkspaceFragment) {
                    haveAppTab = true;
                }
            }

            if (!haveAppTab) {
                setupViewPager();
            }
        } else {
            boolean haveAppTab = false;
            for (Fragment fragment : fragments) {
                if (fragment instanceof WorkspaceFragment) {
                    haveAppTab = true;
                }
            }

            if (haveAppTab) {
                final int currentIndex = currentTabIndex;
                setupViewPager();
                tabAppLayout.setVisibility(View.GONE);
                // recreate
                if (currentIndex >= 1) {
                    setCurrentTab(currentIndex - 1);
                }
            }
        }
        // After a close rebuild, no workspace fragment exists, so this forwards only when the page
        // is present.
        handleWorkspaceChangedEvent(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ChangePasscodeSuccessEvent changePasscodeSuccessEvent) {
        refreshMineTab();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RefreshUserCaStatusEvent refreshUserCaStatusEvent) {
        if (menuCaView == null) {
            Log.w(TAG, "Slide Menu CA Item mMenuCA is null");
            return;
        }
        hideMenuCaBadge();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final LicenseChangedEvent event) {
        // Re-runs the workspace and news reconciliation directly, since a license change can
        // toggle either feature, then refreshes the session list and the contacts header.
        onEventMainThread(new WorkspaceChangedEvent());
        onEventMainThread(new SupportNewsEvent());
        handleLicenseChangedForSessionFragment(event);
        //通讯录页刷新head部分状态
        ContactFragment contactFragment = getContactFragment();
        if (contactFragment != null) {
            contactFragment.refreshHead();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MainThreadEvent event) {
        ContactFragment contactFragment = getContactFragment();
        if (contactFragment != null) {
            contactFragment.showContactsView();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SupportNewsEvent event) {
        // With news supported and no news page, it rebuilds and restores the previous index if it
        // was 1 or more. Without news support, it always rebuilds and clamps an index past the
        // end. Example: index 4 in a 5-page list becomes 3 of 4. Smaller indexes stay on the first
        // tab that setupViewPager selected.
        final boolean isSupportNews = AccountManager.getInstance().isSupportNews();
        final MainTabAdapter tabAdapter = getTabAdapter();
        if (tabAdapter == null) {
            Log.w(TAG, "adapter is null in support news event");
            return;
        }
        ArrayList<Fragment> fragments = tabAdapter.getFragmentList();
        if (fragments == null) {
            Log.w(TAG, "adapter is null in support news event");
            return;
        }
        if (isSupportNews) {
            // remove all and recreate.
            boolean haveNewsTab = false;
            for (Fragment fragment : fragments) {
                if (fragment instanceof NewsFragment) {
                    haveNewsTab = true;
                }
            }

            if (!haveNewsTab) {
                final int currentIndex = currentTabIndex;
                setupViewPager();
                if (currentIndex >= 1) {
                    setCurrentTab(currentIndex);
                }
            }
        } else {
            final int currentIndex = currentTabIndex;
            setupViewPager();
            final MainTabAdapter tabAdapter1 = getTabAdapter();
            if (tabAdapter1 == null) {
                Log.w(TAG, "adapter is null in support news event");
                return;
            }
            ArrayList<Fragment> fragments1 = tabAdapter1.getFragmentList();
            if (fragments1 == null) {
                Log.w(TAG, "adapter is null in support news event");
                return;
            }
            // recreate
            if (currentIndex >= fragments1.size()) {
                setCurrentTab(fragments1.size() - 1);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final SingleSessionDestroyEvent event) {
        notifySessionFragment("single-session-remote-destroy-" + event.with);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RefreshSessionEvent event) {
        notifySessionFragment(event.reason);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SessionSyncFinishEvent sessionSyncFinishEvent) {
        notifySessionFragment("session-sync-finish");
        // Only the session page shows sync progress in the title, so other pages are left alone.
        if (currentTabIndex == TAB_MESSAGE && titleText != null) {
            titleText.setText(getString(R.string.session_title));
            circleProgress.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BulkDestroyFinishEvent event) {
        notifySessionFragment("bulk remote DestroyEvent finish");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NoticeClearedEvent noticeClearedEvent) {
        notifySessionFragment("refresh-notice");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final SessionChangedEvent event) {
        notifySessionFragment("session-changed:" + event.getWith());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BurnAfterReadEvent event) {
        notifySessionFragment("burn after all read");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final GlobalRefreshEvent event) {
        notifySessionFragment("global-refresh-event,with:" + event.with + ",type" + event.type);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ChangeFeedbackMasterEvent event) {
        notifySessionFragment("ChangeFeedbackMasterEvent");
        if (getMineFragment() != null) {
            getMineFragment().refreshFeedbackUi();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ChangeSupportFeedbackEvent event) {
        notifySessionFragment("ChangeSupportFeedbackEvent");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final SetAllMessageEvent event) {
        SessionFragment sessionFragment = getSessionFragment();
        if (sessionFragment != null) {
            sessionFragment.handleSetAllMessageEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final MessageRefreshEvent event) {
        // Every incoming message refreshes the session list; feedback messages also run the
        // feedback check.
        Log.debug(TAG, "feedbackpop RefreshMessageEvent");
        notifySessionFragment("receive-msg");

        IMMessage message = event.message;
        if (message != null && "feedback".equals(message.getChatType())) {
            checkFeedbackPop();
        }
    }

    private void checkFeedbackPop() {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final RefreshFeedbackListEvent event) {
        Log.debug(TAG, "feedbackpop PullFeedbackSessionFinishEvent " + event.getCome());
        checkFeedbackPop();
        // sync over, refresh list
        notifySessionFragment("prepare");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final StickUserEvent event) {
        notifySessionFragment("prepare");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final SessionDestroyEvent event) {
        notifySessionFragment("group-remote-destroy-" + event.groupName + "-" + event.reason);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CustomServiceChangedEvent event) {
        notifySessionFragment("custrom-service-changed");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final NetChangeEvent event) {
        SessionFragment sessionFragment = getSessionFragment();
        if (sessionFragment != null) {
            sessionFragment.handleNetChangeEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SatelliteConnectEvent event) {
        SessionFragment sessionFragment = getSessionFragment();
        if (sessionFragment != null) {
            sessionFragment.handleSatelliteDeviceConnectStateEvent("satellite-connect");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SatelliteDisconnectEvent event) {
        SessionFragment sessionFragment = getSessionFragment();
        if (sessionFragment != null) {
            sessionFragment.handleSatelliteDeviceConnectStateEvent("satellite-disconnect");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final GroupAvatarComposeCompleteEvent event) {
        // update avatar
        SessionFragment sessionFragment = getSessionFragment();
        if (sessionFragment != null) {
            sessionFragment.handleGroupAvatarComposeCompleteEvent(event);
        }
        ContactFragment contactFragment = getContactFragment();
        if (contactFragment != null) {
            contactFragment.handleComposedGroupAvatarEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SessionDeleteEvent event) {
        SessionFragment sessionFragment = getSessionFragment();
        if (sessionFragment != null) {
            sessionFragment.handleSessionDeleteEvent(event);
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final ChannelEvent event) {
        SessionFragment sessionFragment = getSessionFragment();
        if (sessionFragment != null) {
            sessionFragment.handleChannelEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final BotEvent event) {
        SessionFragment sessionFragment = getSessionFragment();
        if (sessionFragment != null) {
            sessionFragment.handleBotEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final GroupInfoChangedEvent event) {
        ContactFragment contactFragment = getContactFragment();
        if (contactFragment != null) {
            contactFragment.handleGroupInfoChanged(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupRefreshEvent event) {
        ContactFragment contactFragment = getContactFragment();
        if (contactFragment != null) {
            contactFragment.handleGroupRefreshEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupSyncFinishEvent event) {
        ContactFragment contactFragment = getContactFragment();
        if (contactFragment != null) {
            contactFragment.handleGroupRefreshEvent(new GroupRefreshEvent());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final UserUpdateEvent event) {
        ContactFragment contactFragment = getContactFragment();
        if (contactFragment != null) {
            contactFragment.handleUserInfoChangedEvent(event);
        }
        SessionFragment sessionFragment = getSessionFragment();
        if (sessionFragment != null) {
            sessionFragment.onUserInfoChangedEvent();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final AddUserEvent event) {
        ContactFragment contactFragment = getContactFragment();
        if (contactFragment != null) {
            contactFragment.handleAddUserEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserDeleteEvent event) {
        ContactFragment contactFragment = getContactFragment();
        if (contactFragment != null) {
            contactFragment.handleUserDeleteEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FriendSyncFinishEvent event) {
        ContactFragment contactFragment = getContactFragment();
        if (contactFragment != null) {
            contactFragment.handleFriendSyncFinishEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RefreshContactEvent refreshContactEvent) {
        ContactFragment contactFragment = getContactFragment();
        if (contactFragment != null) {
            contactFragment.refreshContact(refreshContactEvent);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SecurityModeChangedEvent securityModeChangedEvent) {
        BaseWorkspaceFragment workspaceFragment = getWorkspaceFragment();
        if (workspaceFragment != null) {
            workspaceFragment.handleSecurityChangedEvent(securityModeChangedEvent);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final WorkflowChangedEvent event) {
        WorkspaceFragment workspaceFragment = getWorkspaceFragment();
        if (workspaceFragment != null) {
            workspaceFragment.handleWorkflowChangedEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RoleChangedEvent event) {
        refreshMineTab();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EmailAddedEvent emailAddedEvent) {
        refreshMineTab();
    }

    /**
     * A positive count shows it on the mine badge; zero or less clears that badge state. The mine
     * fragment is also refreshed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ReqFromOtherBoxEvent event) {
        if (event.getCount() > 0) {
            setMineBadgeCount(event.getCount());
        } else {
            clearRequestBadge();
        }
        MineFragment mineFragment = getMineFragment();
        if (mineFragment != null) {
            mineFragment.showReqFromOtherBox();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UpgradeCheckEvent event) {
        refreshUpgradeHint();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FcmRegisterEvent event) {
        // push fcm
        if (!"huawei".equals(AKApplication.getPushType())) {
            registerForGooglePush();
        }
    }

    private void refreshUpgradeHint() {
    }

    /**
     * Clears only the pending-confirmation tag; the upgrade and license tags keep the badge shown
     * if either is set.
     */
    private void clearRequestBadge() {
        updatePaopaoText.setTag(R.id.mine_pop_two, Boolean.FALSE);
        updateMinePopBadge();
    }

    @Override
    public void showToast(String toast) {
        getIBaseActivity().showToast(toast);
    }

    @Override
    public boolean isLoginSuccessViewVisible() {
        return true;
    }

    @Override
    public void dismissLoginResultDialog() {
        if (loginResultDialog != null)
            loginResultDialog.dismiss();
    }

    @Override
    public void showVerifyDialog(String msg, boolean showSkip, String dlpStr) {
    }


    @Override
    public void showBindDialog(String msg) {
    }

    private static void onMorePopupDismissed() {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(StartPullingEvent startPullingEvent) {
        // Changes the title only while the session page is current; the sync-finish handler
        // restores it.
        if (currentTabIndex == TAB_MESSAGE && titleText != null) {
            titleText.setText(getString(R.string.pulling));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(StartSessionSyncEvent startSessionSyncEvent) {
        if (currentTabIndex == TAB_MESSAGE && titleText != null) {
            circleProgress.setVisibility(View.VISIBLE);
            titleText.setText(getString(R.string.connecting));
        }
    }

    /**
     * Despite its name, this runs on an EventBus background thread. It reads the adapter there and
     * posts the tab switch to the UI thread. Index 0 is used when no contacts fragment exists.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventMainThread(OpenContactsFragmentEvent event) {
        Log.i(TAG, "OpenContactsFragmentEvent");
        final MainTabAdapter adapter = getTabAdapter();
        if (adapter == null) {
            Log.w(TAG, "OpenContactsFragmentEvent adapter is null do not response for OpenContactsFragmentEvent");
            return;
        }

        ArrayList<Fragment> fragmentList = adapter.getFragmentList();
        Log.i(TAG, "OpenContactsFragmentEvent " + fragmentList.size());
        int contactsFragmentIndex = 0;
        for (int index = 0; index < fragmentList.size(); index++) {
            if (fragmentList.get(index) instanceof ContactFragment) {
                Log.i(TAG, "OpenContactsFragmentEvent " + index);
                contactsFragmentIndex = index;
                break;
            }
        }
        Log.i(TAG, "OpenContactsFragmentEvent " + contactsFragmentIndex);
        final int finalContactsFragmentIndex = contactsFragmentIndex;
        runOnUiThread(() -> switchToTab(finalContactsFragmentIndex));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final SystemFraudTipEvent event) {
        SessionFragment sessionFragment = getSessionFragment();
        if (sessionFragment != null) {
            sessionFragment.onSystemFraudTipEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final FindBoxFailedEvent event) {
        SessionFragment sessionFragment = getSessionFragment();
        if (sessionFragment != null) {
            sessionFragment.onFindBoxFailedEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DesktopStatusRefreshEvent event) {
        SessionFragment sessionFragment = getSessionFragment();
        if (sessionFragment != null) {
            sessionFragment.onRefreshDeskTopStatusEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MineRoleChangedEvent event) {
        MineFragment mineFragment = getMineFragment();
        if (mineFragment != null) {
            mineFragment.onRoleChangedEvent();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(IgnoredEvent event) {
    }

    /**
     * Returns true as written, so mine-tab branches are taken wherever this is checked.
     */
    private boolean isMineTabEnabled() {
        return true;
    }

    public void queryOnlineDesktopSessions() {
    }

    /**
     * Receives the result of one buildTransformTask call and moves the chain to the next lower
     * index once that task is done or has failed. It holds a strong reference to the activity
     * until the chain ends.
     */
    public static class RecoveryTransformObserver extends BaseObserver<Object[]> {
        private final MainActivity activity;
        private final int index;
        private final JSONObject all;
        private final ArrayList<String> keys;

        RecoveryTransformObserver(MainActivity activity, int index, JSONObject all, ArrayList<String> keys) {
            this.activity = activity;
            this.index = index;
            this.all = all;
            this.keys = keys;
        }

        @Override
        public void onError(Throwable e) {
            Log.e(TAG, "xyzt buildTransformTask failed ,e is " + e.getMessage());
            // A failed build skips that task and continues with the next lower index on a
            // background task.
            AKApplication.runBackgroundTask(() -> activity.dealSingleRecoveryTransform(all, keys, index - 1));
        }

        @Override
        public void onNext(Object[] objs) {//oldMsgs peers name
            // A null result or the one-element error array ends the chain here without moving to
            // another index.
            if (objs == null || objs.length != 3) return;
            final List<ChatMessage> oldMsgs = (List<ChatMessage>) (objs[0]);
            final List<Object> peers = (List<Object>) objs[1];
            final String name = (String) objs[2];
            // The next index starts only from checkRecoveryTransform's completion callback, so
            // tasks are resent one after another, never in parallel.
            MessageManager.getInstance().checkRecoveryTransform(peers, oldMsgs, () -> {
                Log.i(TAG, "xyzt checkRecoveryTransform success,index" + index);
                AKApplication.runBackgroundTask(() -> activity.dealSingleRecoveryTransform(all, keys, index - 1));
            });
        }
    }

}
