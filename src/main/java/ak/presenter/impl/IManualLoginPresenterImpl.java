/*
 * Runs the manual login screen's flow: startLogin gathers credentials from the view or from
 * AccountManager, stores them, and asks the discover manager for a server. onServerResponse then
 * either posts the LoginRequest on the event bus or maps the discover error to a dialog.
 * handleLoginResult later turns the resulting LoginEvent code into dialogs, toasts or navigation,
 * and restores the login view through a bit mask. The XMPPConnectionManager doLogin flag is shared
 * state: it is set before discovery and cleared when the response arrives or the discovery call
 * throws, so only one login attempt runs at a time.
 */
package ak.presenter.impl;

import ak.application.AKApplication;
import ak.im.module.AKCDiscoverGlobal;
import ak.im.module.DiscoverExtKt;
import ak.im.sdk.manager.AKCDiscoverManager;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.AccountManager;
import ak.im.service.AKCoreService;
import ak.im.ui.activity.AKeyLauncherActivity;
import ak.im.ui.activity.UserConflictActivity;
import ak.im.ui.activity.ActivityBaseApi;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.uitls.AKCCheckPoint;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;
import ak.im.utils.EventBusHelper;
import ak.smack.AKLoginException;
import ak.view.AKeyDialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import crypto.Md5Util;

import io.reactivex.Observable;

import g.LoginProcessEvent;
import events.LoginRequest;
import event.StartLoginEvent;

import callback.ActivityCallback;

import app.AppContextProvider;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import io.reactivex.disposables.Disposable;

import kotlin.Unit;

import presenter.LoginPresenter;

import addressbook.BasePresenter;

import app.flavor.FlavorConfigKt;

import login.LoginEvent;
import ak.im.R;

/**
 * Presenter for the manual login screen (login via akeyId/password).
 */
public class IManualLoginPresenterImpl extends BasePresenter implements LoginPresenter {


    /**
     * The screen callbacks that every result path drives: animation, enable/display, dialogs,
     * toasts and reading the typed key and password.
     */
    private ActivityCallback loginView;
    /**
     * Host used for alert dialogs, toasts, string lookups and the Context or Activity needed to
     * build dialogs and start activities.
     */
    private ActivityBaseApi loginDialogHost;
    /**
     * Created lazily by showFailedDialog and reused for every later failure message.
     */
    private AKeyDialog dialog;
    //登录方式，metion,平常登陆
    private String loginType;
    private final String logTag = "IManualLoginPresenterImpl";
    /**
     * Selects how the typed key is treated: 1 means a phone number (getLoginKey, startLogin), 1 or
     * 3 save the key as a phone, and other values treat it as an akey.
     */
    private int loginCategory = FlavorConfigKt.getDefaultLoginCategory();


    int pendingFlag = 0;


    /**
     * Bits for the restore steps at the end of handleLoginResult: 1 << 8 = 256 hides the
     * animation, 4 << 2 = 16 displays the view and 1 enables it, so FLAG_DEFAULT = 273 runs all
     * three.
     */
    private final int FLAG_HIDE_ANIMATION = 1 << 8;
    private final int FLAG_DISPLAY_VIEW = 4 << 2;
    private final int FLAG_ENABLE_VIEW = 1;
    private final int FLAG_DEFAULT = FLAG_HIDE_ANIMATION | FLAG_DISPLAY_VIEW | FLAG_ENABLE_VIEW;







    /**
     * loginView is passed to the base presenter and also kept here, because every result handler
     * calls it directly.
     */
    public IManualLoginPresenterImpl(ActivityCallback loginView,ActivityBaseApi loginDialogHost) {

        super(loginView);

        this.loginDialogHost = loginDialogHost;
        this.loginView = loginView;
    }

    /**
     * The timer tick value is ignored; logs are uploaded as "auto" only if the app has still not
     * completed a login when the timer fires.
     */
    private static void uploadLogIfNotLoggedIn(Long along) throws Exception {
        if (!AKApplication.isAppHadLogin()) {
            FileUtil.uploadLogFile("auto");
        }
    }


    /**
     * Positive button of the dialog shown for discover code 65545: closes the alert and opens the
     * phone's date settings.
     */
    private void gotoDateSettings(View view) {
        loginDialogHost.dismissAlertDialog();
        AkeyChatUtils.gotoPhoneDateSetting();
    }

    private void dismissDialog(View view) {
        loginDialogHost.dismissAlertDialog();
    }


    /**
     * Callback for AKCDiscoverManager.getServer, which returns Unit because the callback is a
     * Kotlin function; null is returned on every path. It always clears doLogin first, so a new
     * startLogin can proceed. Code -1 means success: the chosen server is saved and the pending
     * LoginRequest is posted, which continues the login elsewhere. Any other code restores the
     * login view, then picks a dialog.
     */
    private Unit onServerResponse(LoginRequest request, AKCDiscoverGlobal.DiscoverServerResponse response) {
        XMPPConnectionManager.Companion.getInstance().setDoLogin(false);
        if (response.getError().getCode() == -1) {
            AccountManager.getInstance().setAndSaveServerInfo(response.getServer());
            EventBusHelper.sendEvent(request);
        } else {
            //恢复原来界面
            loginView.hideLoginAnimation();
            loginView.enableLoginView();
            loginView.displayLoginView();
            // Code 600000 only shows its description with a dismiss button, skipping the log
            // upload and password reset below.
            if (response.getError().getCode() == 600000) {
                loginDialogHost.showAlertDialog(response.getError().getDescription(), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        loginDialogHost.dismissAlertDialog();
                    }
                });
                return null;
            }
            try {
                // immediate = true cancels the delayed timer and uploads logs at once.
                scheduleLogUpload(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // When no login has ever succeeded, the in-memory password is dropped so a failed
            // first attempt is not reused.
            if (!AKApplication.isAppHadLogin()) {
                AccountManager.getInstance().setPassword(null);
            }
            String errorDes = response.getError().getDescription();

            if (DiscoverExtKt.ServerInvalid(response.getError().getCode()) || DiscoverExtKt.ServerErr(response.getError().getCode())) {
                int code = response.getError().getCode();
                // 65545 gets a two-button dialog ("go setting" opens date settings, "cancel"
                // dismisses). 65400 gets the result dialog without clearing the saved password.
                if (code == 65545) {
                    loginDialogHost.showAlertDialog(errorDes, AppContextProvider.get().getString(R.string.go_setting),
                            AppContextProvider.get().getString(R.string.cancel), (View view) -> {
                                this.gotoDateSettings(view);
                            }, (View view) -> {
                                this.dismissDialog(view);
                            });

                    return null;

                } else if (code == 65400) {
                    loginView.showLoginResultDialog(errorDes, code);
                    return null;
                } else {
                    // All other server-invalid or server-error codes clear the saved password.
                    // 65538 is shown under its own code and 65539 under code 28; any other such
                    // code falls through to showFailedDialog.
                    AccountManager.getInstance().clearPwdInSharedPref();
                    if (code == 65538) {
                        loginView.showLoginResultDialog(errorDes, code);
                        return null;
                    } else if (code == 65539) {

                        loginView.showLoginResultDialog(errorDes, 28);
                        return null;
                    }
                }
            } else if (errorDes.equals(AppContextProvider.get().getString(R.string.login_failed_hint_17)) || errorDes.equals(AppContextProvider.get().getString(R.string.login_failed_hint_8))) {
                loginView.showLoginResultDialog(errorDes, 1001);
                return null;
            } else if (errorDes.equals(AppContextProvider.get().getString(R.string.certificate_failed)) || errorDes.equals(AppContextProvider.get().getString(R.string.certificate_failed_search))) {

                loginView.showLoginResultDialog(errorDes, 1002);
                return null;
            } else if (errorDes.equals(AppContextProvider.get().getString(R.string.xmpp_certificate_verify_failed))) {
                loginView.showLoginResultDialog(errorDes, 1004);
                return null;
            }
            // Fallback for every description not matched above: a plain dialog with a single
            // acknowledge button.
            showFailedDialog(errorDes);
        }
        return null;
    }

    /**
     * Always starts a 15-second timer whose tick uploads logs only if no login has succeeded by
     * then. The Disposable is kept only in this local, so with immediate = false the timer cannot
     * be cancelled later; with immediate = true it is disposed before it fires and the upload
     * happens synchronously instead.
     */
    private void scheduleLogUpload(boolean immediate) throws Exception {
        Disposable disposable = Observable.timer(15L, TimeUnit.SECONDS).subscribe((Long along) -> {
            uploadLogIfNotLoggedIn(along);
        });
        if (immediate) {
            disposable.dispose();
            FileUtil.uploadLogFile("auto");
        }
    }


    @Override
    public int getLoginCategory() {
        return loginCategory;
    }


    @Override
    public String getLoginKey() {
        // Category 1 derives the phone number from the stored username; every other category
        // returns the stored login key as is.
        if (getLoginCategory() == 1) {
            return StringUtils.getCellphoneByName(AccountManager.getInstance().getUsername());
        } else {
            return AccountManager.getInstance().getLoginKey();
        }
    }

    @Override
    public String getLoginType() {
        return loginType;
    }


    @Override
    public boolean handleLoginResult(LoginEvent event) {
        // Clears the conflict marker on AccountManager before handling the new result.
        AccountManager.getInstance().mIs_user_confilct_already = false;
        int code = event.code;
        String desc = event.description;
        Log.i(logTag, "handle login event:" + code + ",des:" + desc);
        // This local shadows the field of the same name, so the restore mask starts at 273 (hide
        // animation, display and enable) for each call. Branches may narrow it or set it to 0 to
        // leave the view as it is.
        int pendingFlag = FLAG_DEFAULT;

        Activity top = AKApplication.getTopActivity();
        if (top != null) {
            int topHash = top.hashCode();
            Log.i(logTag, "top hash is " + topHash + ",view hash " + loginView.hashCode());
            // When the launcher activity is on top but is not the object receiving this result, a
            // checkpoint tagged t=10001 is logged. If the configuration asks to record that tag,
            // logs are also uploaded at once.
            if (top instanceof AKeyLauncherActivity && loginView != null && topHash != loginView.hashCode()) {
                AKCCheckPoint.aliyunLog(new HashMap<String, String>() {{
                    put("t", "10001");
                }}, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_APPERROR.getValue());

                if (AKCAppConfiguration.INSTANCE.needRecord("10001")) {
                    try {
                        scheduleLogUpload(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (1003 == code) {
            // nothing to show, the login view is only restored below
        } else if (911 == code) {
            Log.i(logTag, "discover server unavailable");
            loginView.showToast(desc);
        } else if (401 == code || 24 == code || 5 == code) {
            Log.i(logTag, "check error code for :" + desc);
            if (401 == code) {
                // Code 401 builds the detail exception and also stores it on the event. Codes 24
                // and 5 are wrapped as a 401 exception, with the login_error_hint_2 string as
                // fallback text, but the dialog still receives the original code.
                AKLoginException exception = event.exception = new AKLoginException(code, desc);
                loginView.showLoginResultDialogHasDetailErrorInfo(exception, code);
            } else {
                String message = TextUtils.isEmpty(desc) ? loginDialogHost.getContext().getString(R.string.login_error_hint_2) : desc;
                loginView.showLoginResultDialogHasDetailErrorInfo(new AKLoginException(401, message), code);
            }
        } else if (403 == code) {
            // 403 without a description falls back to the account_lock string; 12 likewise falls
            // back to app_too_old for the upgrade hint.
            if (!TextUtils.isEmpty(desc)) {
                loginView.showLoginResultDialog(desc, code);
            } else {
                loginView.showLoginResultDialog(loginDialogHost.getString(R.string.account_lock), code);
            }
        } else if (12 == code) {
            if (!TextUtils.isEmpty(desc)) {
                loginView.showUpgradeHintDialog(desc);
            } else {
                loginView.showUpgradeHintDialog(loginDialogHost.getString(R.string.app_too_old));
            }
        } else if (902 == code) {
            loginView.showLoginResultDialog(desc, code);
        } else if (900 == code) {
            loginView.showLoginResultDialog(desc, code);
        } else if (903 == code) {

            loginView.showLoginResultDialog(desc, code);
        } else if (1002 == code || 1004 == code) {
            loginView.showLoginResultDialog(desc, code);
        } else if (905 == code) {
            loginView.showLoginResultDialog(desc, code);
        } else if (904 == code) {
            if (TextUtils.isEmpty(desc)) {
                // An empty description for 904 is replaced by the deleted_user string before the
                // dialog is shown.
                desc = StringUtils.getStrByResId(R.string.deleted_user);
            }
            loginView.showLoginResultDialog(desc, code);
        } else if (901 == code) {
            // 901 opens UserConflictActivity with the code and description as "reason" and
            // "description" extras. NEW_TASK plus SINGLE_TOP reuses an instance already on top.
            Intent intent = new Intent();
            intent.setClass(loginDialogHost.getContext(), UserConflictActivity.class);
            intent.putExtra("reason", code);
            intent.putExtra("description", desc);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            loginDialogHost.getActivity().startActivity(intent);
        } else if (441 == code) {
            if (!TextUtils.isEmpty(desc)) {
                loginView.showToast(desc);
            }
            // 441 clears the password field on screen; the toast is shown only when there is text
            // to show.
            loginView.clearPwd();
        } else if (-1 == code) {
            loginView.showToast(desc);
        } else if (913 == code) {
            loginView.refreshViewWhenNetError();
            // A network error hides the animation and re-enables the view (256 | 1 = 257) without
            // calling displayLoginView. The update dialog at the end is also skipped for 913.
            pendingFlag = FLAG_HIDE_ANIMATION | FLAG_ENABLE_VIEW;
        } else if (13 == code) {
            Log.i(logTag, "empty password");
            // An empty-password result removes the saved password and then uses the default
            // restore.
            AccountManager.getInstance().clearPwdInSharedPref();
        } else if (301 == code) {
            loginView.showToast(desc);
        } else if (405 == code) {
            loginView.showToast(desc);
        } else if (18 == code) {
            loginView.showBindDialog(TextUtils.isEmpty(desc) ? loginDialogHost.getString(R.string.dialog_bind_tips) : desc);
            // Codes 18, 62, 19, 20 and 925 set the mask to 0 because a dialog or a new login takes
            // over the screen, so the trailing restore steps are skipped.
            pendingFlag = 0;
        } else if (62 == code) {
            loginView.showLoginResultDialog(desc, code);
            pendingFlag = 0;
        } else if (19 == code) {
            // "feedback" is passed only when the exception carries original code 67; otherwise the
            // trust-device tip string is shown with the non-forced flag.
            final boolean needWaiting = (event.exception == null || event.exception.getOrigErrorCode() != 67) ? false : true;
            loginView.showVerifyDialog(needWaiting ? "feedback" : loginDialogHost.getString(R.string.dialog_trust_dev_tips), false, desc);
            pendingFlag = 0;
        } else if (20 == code) {
            loginView.showVerifyDialog(loginDialogHost.getString(R.string.dialog_trust_dev_tips), true, desc);
            pendingFlag = 0;
        } else if (925 == code) {
            // 925 starts a new automatic login right away through the single-argument overload, so
            // search mode 1 is used unless discoverByAkey forces 2.
            startLogin("normal_auto_login");
            pendingFlag = 0;
        } else if (4 == code || 32 == code || 31 == code) {
            // has_detail holds for original codes 64 to 66. For example, 65 restores the view,
            // shows the detail dialog and returns early, skipping the trailing restore and update
            // dialog. The typed password is copied into the exception either way.
            boolean has_detail = event.exception.getOrigErrorCode() <= 66 && event.exception.getOrigErrorCode() >= 64;
            event.exception.codeInput = loginView.getPassword();

            if (has_detail) {
                loginView.hideLoginAnimation();
                loginView.displayLoginView();
                loginView.enableLoginView();
            }

            loginView.showLoginResultDialogHasDetailErrorInfo(event.exception, code);
            if (has_detail) {
                return true;
            }
        } else if (28 == code) {
            Log.i("lwxForb", "here");
            AccountManager.getInstance().clearPwdInSharedPref();
            loginView.showLoginResultDialog(desc, code);
        } else if (65538 == code) {
            loginView.showLoginResultDialog(desc, code);
        } else if (1001 == code) {
            loginView.showLoginResultDialog(desc, code);
        } else if (41 == code || 42 == code || 49 == code) {
            // These codes restore the view themselves and return early. Since code is 41, 42 or
            // 49, the second argument to showUpdateDialog is always false here.
            loginView.hideLoginAnimation();
            loginView.displayLoginView();
            loginView.enableLoginView();
            loginView.showUpdateDialog(true, 12 == code);
            loginView.dealGetCodeForLogin(code, desc);
            return true;
        } else if (44 == code || 48 == code) {
            loginView.hideLoginAnimation();
            loginView.enableLoginView();
            loginView.showLoginResultDialog(desc, code);
            return true;
        } else if (46 == code || 47 == code) {
            Log.i(logTag, "CONFLICT_NEW OR AUTHTOKEN_EXPIRED:" + code);
            // 46 and 47 clear the saved password, then use the default restore.
            AccountManager.getInstance().clearPwdInSharedPref();
            loginView.showLoginResultDialog(desc, code);
        } else if (
                (814 == code) |
                        (815 == code) |
                        (816 == code)) {
            // The non-short-circuit | gives the same result as || here; 814 to 816 show the result
            // dialog and return before the restore steps.
            loginView.showLoginResultDialog(desc, code);
            return true;
        } else {
            // For unlisted codes, an empty description or a code that LoginEvent classifies as a
            // naming error gets a toast; any other gets the result dialog.
            if (TextUtils.isEmpty(desc) || LoginEvent.isNamingError(code)) {
                loginView.showToast(desc);
            } else {
                loginView.showLoginResultDialog(desc, code);
            }
        }
        // Each restore step runs only when its bit is set in the mask, in the order hide, display,
        // enable.
        if ((pendingFlag & FLAG_HIDE_ANIMATION) == FLAG_HIDE_ANIMATION) {
            loginView.hideLoginAnimation();
        }

        if ((pendingFlag & FLAG_DISPLAY_VIEW) == FLAG_DISPLAY_VIEW) {
            loginView.displayLoginView();
        }

        if ((pendingFlag & FLAG_ENABLE_VIEW) == FLAG_ENABLE_VIEW) {
            loginView.enableLoginView();
        }
        // Every path that reaches here shows the update dialog except 913; its second argument is
        // true only for code 12. The method returns true on every path.
        if (913 != code) {
            loginView.showUpdateDialog(true, 12 == code);
        }
        return true;

    }


    @Override
    public void onlySetLoginCategory(int category){
        this.loginCategory = category;
    }


    @Override
    public void selectLoginCategory(int category) {
        loginCategory = category;
        loginView.selectLoginCategory(category);

    }

    /**
     * The dialog and its acknowledge button are built once; later calls only replace the message
     * and show it again.
     */
    public void showFailedDialog(String authPrompt) {


        if (dialog == null) {
            dialog = new AKeyDialog(loginDialogHost.getContext());
            dialog.setPositiveButton(loginDialogHost.getString(R.string.know), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setTitle(AKApplication.getAppName());
        }
        dialog.setMessage(authPrompt);
        dialog.show();
    }

    @Override
    public void startLogin(String loginType, int manualLoginType) {
        // Delegates with isFeedBack = false.
        startLogin(loginType, manualLoginType, false);
    }


    @Override
    @SuppressLint("CheckResult")
    public void startLogin(String loginType, int manualLoginType, boolean isFeedBack) {
        Log.i(logTag, "startLogin isFeedback " + isFeedBack);
        // Feedback handling applies only when the account is in feedback login mode and a login
        // has already succeeded. A feedback request opens the feedback screen for the stored
        // feedback user and stops. A manual login matching the current user's phone or akeyId
        // marks the app as logged out, drops the existing connection and continues. A different
        // account restarts out of feedback, and every other login type stops.
        boolean shouldStop = false;
        if (AccountManager.getInstance().isLoginByFeedBack() && AKApplication.isAppHadLogin()) {
            if (isFeedBack) {
                String name = UserManager.getInstance().loadFeedBackUser().getName();
                AkeyChatUtils.startFeedBackActivity(AKApplication.getTopActivity(), name, "", null);
                shouldStop = true;
            } else if ("manual_login".equals(loginType)) {
                String account = loginView.getLoginKey();

                if (UserManager.getInstance().getUserMe().getPhone().equals(account) || UserManager.getInstance().getUserMe().getAkeyId().equals(account)) {
                    AKApplication.setAppHadLogin(false);
                    if (XMPPConnectionManager.Companion.getInstance().getConnection() != null) {
                        XMPPConnectionManager.Companion.getInstance().getConnection().disconnect();
                    }
                }
                //不是正在登陆的号码,就不处理数据;
                else {
                    loginView.quiteFeedbackRestart();
                    shouldStop = true;
                }
            } else {
                shouldStop = true;
            }
        }
        if (shouldStop) {
            return;
        }
        AccountManager.getInstance().setFeedbackModel(isFeedBack);

        // The login checkpoint is started only while the app is in the foreground; the start event
        // is posted even in the background.
        if (!AKApplication.appInBackground) {
            AKCCheckPoint.initCheckAction("CHECKPOINT_LOGIN");
        }
        EventBusHelper.sendEvent(new StartLoginEvent());

        // Without a selected server, the user is asked to choose one and nothing else is changed.
        if (AccountManager.getInstance().getServer() == null) {
            String serverinfo = StringUtils.getStrByResId(R.string.pls_choose_a_server);
            loginDialogHost.showToast(serverinfo);
            return;
        }

        // The stored login type reports "one_key_login" as "manual_login", but the branches below
        // still test the original parameter. So a one-key call takes the one-key branch while
        // getLoginType returns "manual_login".
        this.loginType = "one_key_login".equals(loginType) ? "manual_login" : loginType;
        int loginManner;
        String loginkey = null;
        String password;
        loginManner=getLoginCategory();
        // isAutoLogin comes from the original parameter and controls both the view refresh and the
        // discover call.
        boolean isAutoLogin = LoginRequest.isAutoLogin(loginType);
        if ("manual_login".equals(loginType)) {
            loginkey = loginView.getLoginKey();
            password = loginView.getPassword();
            // Categories 1 and 3 store the typed key as a phone; other categories record it as the
            // current akey on the view.
            if (loginManner == 1 || loginManner == 3) {
                AccountManager.getInstance().savePhone(loginkey);
            } else {
                loginView.setCurrentAkey(loginkey);
            }

            // Code login sends no password, so it takes the empty-password branch below.
            if (loginView.isCodeLoginType()) {
                password = "";
            }
            AccountManager.getInstance().setLoginCategory(loginManner);
            AccountManager.getInstance().setLoginKey(loginkey);
            //有可能用户将旧密码输入框里面的字符清空，所以如果输入框为空字符串的话，要先清空SharedPreference里面的字段
            String oldpassword = AccountManager.getInstance().getCurrentMd5Pwd();
            // An empty field clears both stored password forms, so an old password is not sent.
            if (TextUtils.isEmpty(password)) {
                AccountManager.getInstance().setPassword("");
                AccountManager.getInstance().setEncryptedPassword("");
            }
            //password 是md5
            else if (!TextUtils.isEmpty(oldpassword) && oldpassword.equals(password)) {
                //格式为手机号/akey，密码为旧密码,加密密码,
                AccountManager.getInstance().setPassword(password);
                AccountManager.getInstance().setEncryptedPassword(AKeyManager.getInstance().encryptPasswordByPublicKey(password));
            } else {
                Log.i(logTag, "md5 pwd");
                //格式为手机号/akey，密码为md5，加密密码
                AccountManager.getInstance().setPassword(Md5Util.MD5Encode(password));
                AccountManager.getInstance().setCurrentMd5Pwd(AccountManager.getInstance().getPassword());
                AccountManager.getInstance().setEncryptedPassword(AKeyManager.getInstance().encryptPasswordByPublicKey(password));
            }
            AccountManager.getInstance().setOneKeyLogin(false);
        } else if ("one_key_login".equals(loginType)) {
            //如果是一键登陆,则密码为固定的""
            AccountManager.getInstance().setLoginCategory(loginManner);
            AccountManager.getInstance().setOneKeyLogin(true);
            AccountManager.getInstance().setPassword("");

        } else if ("AnyOffice".equals(loginType)) {
            // This type takes the username from the launching intent and leaves the stored
            // password untouched.
            loginkey = AccountManager.getInstance().getmUserNameFromIntent();
        } else {

            // Any other type, such as an automatic login, reuses saved credentials: the stored
            // phone for category 1, otherwise the stored login key.
            if (loginManner == 1) {
                loginkey = AccountManager.getInstance().getPhone();
                AccountManager.getInstance().savePhone(loginkey);
            } else {
                loginkey = AccountManager.getInstance().getLoginKey();
            }

        }

        // The view switches to its logging-in state here, before the service and doLogin checks
        // below, which can still return early.
        loginView.refreshViewWhenStartLogin(isAutoLogin);

        // Built with the normalized type. It is posted only when discovery succeeds, in
        // onServerResponse.
        final LoginRequest request = new LoginRequest(this.loginType);

        try {
            Log.i(logTag, "check current data:" + loginkey);
            // Queues a log upload 15 seconds from now in case this attempt has not logged in by
            // then.
            scheduleLogUpload(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // search mode passed to the discover server: 1 by default, 2 when forced
        if (manualLoginType == 0) {
            manualLoginType = 1;
        }

        if (AccountManager.getInstance().discoverByAkey) {
            manualLoginType = 2;
        }
        if(!AKCoreService.isRunning){
            Log.i(logTag, "akcore service not running ,drop");
            return ;
        }
        // The doLogin flag prevents a second concurrent attempt; it is set just below and cleared
        // in onServerResponse or in the catch block.
        if (XMPPConnectionManager.Companion.getInstance().isDoLogin()) {
            Log.i(logTag, "isDoLogin ,drop");
            return;
        }
        XMPPConnectionManager.Companion.getInstance().setDoLogin(true);
        Log.i(logTag, "LOGIN:" + loginType + "serverid:" + AccountManager.getInstance().getServerId() + ",hash " + loginView.hashCode());
        EventBusHelper.sendEvent(new LoginProcessEvent());
        try {
            // The trailing arguments are true and whether this is an automatic login. The lambda
            // adapts the response callback to onServerResponse with the request built above.
            AKCDiscoverManager.Companion.getInstance().getServer(AccountManager.getInstance().getServerId(), manualLoginType, (AKCDiscoverGlobal.DiscoverServerResponse response) -> {
                return onServerResponse(request, response);
            }, true, isAutoLogin);
        } catch (Throwable e) {
            // If getServer itself throws, no response will arrive, so doLogin is cleared here and
            // the view is restored with a generic error toast.
            XMPPConnectionManager.Companion.getInstance().setDoLogin(false);
            e.printStackTrace();
            Log.e(logTag, "startLogin getServer failed ,error is " + e.getMessage());
            //恢复原来界面
            loginView.hideLoginAnimation();
            loginView.enableLoginView();
            loginView.displayLoginView();
            loginView.showToast(loginDialogHost.getContext().getString(R.string.login_error_hint_2));
        }

    }


    @Override
    @SuppressLint("CheckResult")
    public void startLogin(String loginType) {
        // Passes 0, which the full overload turns into search mode 1 unless discoverByAkey forces
        // 2.
        startLogin(loginType, 0);
    }


}
