/*
 * Runs the app's entry screen. On creation it counts rapid relaunches and sends users who have not
 * agreed to the privacy terms to StartActivity. It then forwards an already logged-in user to
 * MainActivity, or shows guide pages, an automatic login from saved credentials, a login form or
 * an error state. The form reshapes the same two inputs for the four login categories held by the
 * LoginPresenter: 1 and 3 take a phone number with a country code, 2 and 4 take an id, and 3 and 4
 * use an SMS code instead of a password. Login itself runs in the presenter, which reports back
 * through the override callbacks and through EventBus events handled on the main thread, while the
 * AccountManager singleton holds the account, server, password and category state read and written
 * throughout. setCurrentMode switches among the LaunchModeEnum layouts, and the presenter must be
 * created before initView because most handlers dereference it with !!.
 */
package ak.im.ui.activity

import ak.application.AKApplication
import ak.db.KeyValueStore
import ak.event.BoxOffLineException
import ak.event.BoxOtherException
import ak.event.FindBoxFailedEvent
import ak.im.BeepSettingActivity
import ak.im.BuildConfig
import ak.im.R
import ak.im.module.AccountInfo
import ak.im.module.RequestSignUpResult
import ak.im.module.Server
import ak.im.module.UpdateBean
import ak.im.modules.launch.LaunchModeEnum
import ak.im.sdk.manager.AKCDiscoverManager
import ak.im.sdk.manager.AccountManager
import ak.im.sdk.manager.BadgeManager
import ak.im.sdk.manager.CallBackManager
import ak.im.sdk.manager.DailyReportManager
import ak.im.sdk.manager.EnterpriseManager
import ak.im.sdk.manager.ImageLoader
import ak.im.sdk.manager.IntentManager
import ak.im.sdk.manager.SessionManager
import ak.im.sdk.manager.UpdateManager
import ak.im.sdk.manager.UserManager
import ak.im.sdk.manager.XMPPConnectionManager
import ak.im.ui.activity.settings.AboutAPPActivity
import ak.im.ui.view.AKeyPopupView
import ak.im.ui.view.AccountListAdapter
import ak.im.ui.view.AkeyRelativeRootLayout
import ak.im.ui.view.ClearEditText
import ak.im.ui.view.UpdateDialog
import ak.im.uitls.AKCAppConfiguration
import ak.im.uitls.AKCCheckPoint
import ak.im.uitls.AKTools
import ak.im.utils.AkeyChatUtils
import ak.im.utils.BitmapUtil
import ak.im.utils.DateUtils
import ak.im.utils.DensityUtils
import ak.im.utils.EventBusHelper
import ak.im.utils.FileUtil
import ak.im.utils.HttpURLTools
import ak.im.utils.Log
import ak.im.utils.OneKeyLoginHelper
import ak.im.utils.OneTimeCertData
import ak.im.utils.StringUtils
import ak.presenter.impl.IManualLoginPresenterImpl
import ak.push.AKPushManager
import ak.smack.AKLoginException
import ak.view.AKeyDialog
import ak.view.CircleImageView
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.AppContextProvider
import app.selroza.RestoreAccountAdapter
import callback.ActivityCallback
import com.alibaba.fastjson.JSON
import com.github.ybq.android.spinkit.SpinKitView
import com.jakewharton.rxbinding2.view.RxView
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.PreLoginResultListener
import com.mobile.auth.gatewayauth.model.TokenRet
import com.zerotier.libzt.ZeroTier
import constant.ActionConstants
import crypto.Md5Util
import e.LanguageManager
import event.ChangeSupportFeedbackEvent
import event.EnterpriseIpChangedEvent
import event.RefreshLoginViewEvent
import event.ToastEventFactory
import events.BusEvent
import events.ClearPwdEvent
import events.CloseChooseEnterpriseEvent
import events.FeedbackMessageEvent
import events.LaunchIntentEvent
import events.LoginInputEvent
import events.LoginRequest
import events.ReturnToHasInfoEvent
import events.ScanServerEvent
import extensions.gone
import extensions.visible
import h.ViewUtils
import host.BaseActivityHost
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.TimeUnit
import kd.DisposableHolder
import kotlinx.android.synthetic.main.activity_akey_launcher.*
import listener.SoftKeyboardListener
import login.LoginEvent
import network.NetworkUtils
import observer.BaseObserver
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import presenter.LoginPresenter

/**
 * Suppresses the HandlerLeak lint check for the anonymous Handler callbacks below, such as the one
 * in showBackDelayed. The override methods further down are the callbacks that the login presenter
 * and the activity host call on this screen.
 */
@SuppressLint("HandlerLeak")
class AKeyLauncherActivity : OldActivity(), ActivityCallback, BaseActivityHost {

    companion object {
        private const val TAG = "AKeyLauncherActivity"
        /**
         * Kept in the companion object, so it outlives any single activity instance for the life
         * of the process. onCreate stores the current time in milliseconds here, other code reads
         * it through the getter, and it stays 0 until the first onCreate.
         */
        private var mainActivityCreateTime: Long = 0

        fun getMainActivityCreateTime(): Long {
            return mainActivityCreateTime
        }

        fun setMainActivityCreateTime(mainActivityCreateTime: Long) {
            Companion.mainActivityCreateTime = mainActivityCreateTime
        }
    }

    private var textWatcher: TextWatcher? = null
    private var loginTypeIndex: Int = 0
    /**
     * When true, showLoginLayout hides the server chooser again right after making it visible, so
     * the form appears without it.
     */
    private var beepHidden: Boolean = false
    /**
     * Set in onCreate from AKApplication.isNeedShowGuideView. While it is true and guide images
     * exist, normalOperation returns without logging in. It is cleared when the guide slides away
     * or when there are no guide images.
     */
    private var isFirstLaunch: Boolean = false
    private var launchView: View? = null
    /**
     * Cached by normalOperation from the physical network check. onResume reads it to decide
     * whether to fall back to the HAS_INFO layout.
     */
    private var netWorkAvailableInPhysical: Boolean = false
    private var loginDisposable: Disposable? = null
    /**
     * The trusted-device verification dialog built by showVerifyCodeDialog. Its dismiss listener
     * sets it back to null, so the next call builds a fresh dialog instead of re-showing a stale
     * one.
     */
    private var akeyDialog: AKeyDialog? = null
    private var createTime: Long = 0
    /**
     * The saved-account dropdown under the account input. showPopuWindow dismisses and replaces it
     * on every call, and its dismiss listener writes createTime.
     */
    private var popupWindow: PopupWindow? = null
    private var accountListAdapter: AccountListAdapter? = null
    private var optionPopupWindow: PopupWindow? = null
    /**
     * Shared result and error dialog. Many click handlers dismiss it, and showLoginResultDialog
     * and showLoginResultDialogHasDetailErrorInfo replace it with a new instance.
     */
    private var dialog: AKeyDialog? = null
    private var launchIntent: Intent? = null
    /**
     * Created in onCreate before initView runs. Most methods dereference it with !!, so none of
     * them may run before that point.
     */
    private var loginPresenter: LoginPresenter? = null
    internal var tipDialog: AKeyDialog? = null
    /**
     * Built once, on the first showBindDialog call. Later calls only change its tip text and show
     * it again.
     */
    private var bindDeviceDialog: AKeyDialog? = null
    /**
     * The feedback code-login dialog. showCodeVertifyForFeedBack dismisses any previous one and
     * builds a new one on every call.
     */
    private var confirmDialog: AKeyDialog? = null
    /**
     * True once a server-configured background image has been shown. showLogo then leaves the logo
     * hidden so it does not cover that image.
     */
    private var backgroundLoaded: Boolean = false
    /**
     * Inflated from its ViewStub only when guide images exist. While it is visible,
     * navigateToMainActivity refuses to leave the screen.
     */
    private var guideLayout: AkeyRelativeRootLayout? = null
    private var guideAdapter: AKeyPopupView? = null
    private var bottomIndicator: TextView? = null
    private var inputTextWatcher: TextWatcher? = null
    /**
     * Set by a manual login. showUpdateDialog reads it to hold back the update prompt after a
     * login error, then clears it.
     */
    private var isLoginStarted: Boolean = false
    private var phoneNumberAuthHelper: PhoneNumberAuthHelper? = null
    /**
     * The running SMS-code countdown. Only one runs at a time: startSmsCountdown and
     * resetSmsCodeButton both dispose the previous one.
     */
    private var countdownDisposable: Disposable? = null
    /**
     * Read only by showLauncherView. When true, the logo and slogan are hidden again after the
     * launcher view shows them.
     */
    private var hideLogoOnLoading: Boolean = false
    /**
     * Translucent loading dialog used by displayLoginAnimation(false). It is created once and
     * reused, and hideLoginAnimation dismisses it.
     */
    private var dialog2: Dialog? = null
    private var toAkey: Boolean = false
    /**
     * Created on first access and bound to iBaseActivity. onDestroy, onChange and the error
     * dialogs all share this one instance.
     */
    private val updateDialog: UpdateDialog by lazy { UpdateDialog(iBaseActivity) }
    /**
     * Resource ids of the guide images in page order. An empty array means the guide is skipped
     * entirely.
     */
    private var guideIds: IntArray = BuildConfig.GUIDE_RES_ID
    private var isFirstRun = true
    //用于记录当前界面状态
    private var currentMode = ""
    // top margin of the login area saved while the soft keyboard is open
    private var savedEnvTopMargin: Float = 0f

    /**
     * Returning a non-null value from an InputFilter replaces the inserted text. Here that value
     * is the inserted text with its surrounding whitespace removed by trimInputFilter2.
     */
    private val inputFilter = InputFilter { source, start, end, dest, dstart, dend ->
        trimInputFilter2(source, start, end, dest, dstart, dend)
    }

    /**
     * Removes every space from each inserted piece of text, so a pasted "138 0013" arrives as
     * "1380013". selectLoginCategory installs it for the phone categories, together with an
     * 11-character length limit.
     */
    private val accountInputFilter = InputFilter { source, _, _, _, _, _ ->
        source.toString().replace(" ", "")
    }

    private var codeCountdown: Int = 10
    private var lastPhone = ""
    /**
     * Enterprise id last shown in the server name field. onResume compares it with the current
     * server and returns early when nothing has changed.
     */
    private var currentServer = ""
    /**
     * The filtered list behind the account dropdown. Adapter positions and the delete handlers
     * index into this list, not into AccountManager's full list.
     */
    private val accountInfos = ArrayList<AccountInfo>()
    private val disposables: DisposableHolder = DisposableHolder()
    private var authHelper: PhoneNumberAuthHelper? = null
    private val disposableHolder: DisposableHolder = DisposableHolder()
    private var alertDialog: AKeyDialog? = null
    private var pendingIntent: Intent? = null
    private var codeInputListener: TextWatcher? = null
    private val compositeDisposable: DisposableHolder = DisposableHolder()
    private var dialogShowing: Boolean = false
    /**
     * Content view of akeyDialog. It is set together with akeyDialog and must not be null while
     * akeyDialog exists, because the error-only path dereferences it.
     */
    private var anchorView: View? = null
    /**
     * Seconds left in the SMS countdown. Each new countdown sets it to 60, and the background step
     * of the countdown decrements it.
     */
    private var countdownSeconds: Int = 0
    var oldLoginType = 0
    var softInputOpen = false
    var verify_code: View? = null
    var verify_show = false
    var popuAccountListAdapter: AccountListAdapter? = null
    var privacyPopupwindow: PopupWindow? = null
    var feedbackCodeDialog: AKeyDialog? = null
    @JvmField
    var loginResultDialog: AKeyDialog? = null
    /**
     * Timer started in onCreate for the one-key login timeout. A successful pre-fetch in
     * initOneKey and the "600001" branch of onTokenSuccess dispose it, so its action only runs
     * when neither happens first.
     */
    var timerForCheckOneKeyLogin: Disposable? = null
    /**
     * Computed in dealEnterprise. onResume calls showPermissionRequest when it is true, then sets
     * it to true, so every resume after the first asks again.
     */
    var needQueryWritePermission = false

    // Trims surrounding whitespace from the entered text
    val trimfilter: InputFilter = InputFilter { source, _, _, _, _, _ -> source.toString().trim() }

    // Drops a single typed space
    val emptyfilter: InputFilter = InputFilter { source, _, _, _, _, _ -> if (source.toString() == " ") "" else null }
    /**
     * Set through setCurrentAkey. When it is empty, selectLoginCategory fills category 2 from
     * getAkey instead.
     */
    var currentLoginAkey: String = ""
    private var accountInputWatcher: TextWatcher? = null
    /**
     * Privacy hint popup. The popup is created on the first showPrivacyPopupwindow call and then
     * reused.
     */
    private var passwordPopup:PopupWindow?=null

    private fun getEnvironmentDetectObservable(value: String): ObservableSource<LoginEvent> {
        // The detection runs on the caller's thread, which is the io scheduler in startLoginCheck.
        // A null result becomes an empty Observable, so the subscriber gets no onNext and the
        // presenter sees nothing.
        val environmentDetectResult = AkeyChatUtils.getEnvironmentDetectResult(applicationContext)
        return if (environmentDetectResult == null) {
            Log.w(TAG, "nothing detected")
            Observable.empty<LoginEvent>()
        } else {
            Observable.just(environmentDetectResult)
        }
    }

    private fun switchLoginCategory(loginCategory: Int) {
        // After the presenter reshapes the form, the cursor is moved to the end of the account
        // text, so "123" puts it at position 3.
        loginPresenter!!.selectLoginCategory(loginCategory)
        findViewById<ClearEditText>(R.id.accountInput).setSelection(findViewById<ClearEditText>(R.id.accountInput).text.length)
    }

    private fun onAlertDialogDismiss(view: View) {
        iBaseActivity.dismissAlertDialog()
    }

    private fun showLauncherView() {
        // Layout for AUTO_LOGIN: the server chooser, settings button, app name, form and
        // login-type buttons are hidden, and the background, logo, slogan and inline spinner are
        // shown.
        ViewUtils.gone(findViewById<LinearLayout>(R.id.beep_choose_server_layout))
        ViewUtils.gone(findViewById<TextView>(R.id.beep_set_btn))
        ViewUtils.gone(findViewById<TextView>(R.id.app_name))
        ViewUtils.visible(findViewById<ImageView>(R.id.launcherBG))
        ViewUtils.visible(findViewById<View>(R.id.logoLayout))
        ViewUtils.visible(findViewById<TextView>(R.id.sloganTV))
        if (hideLogoOnLoading) {
            hideLogo()
        }
        ViewUtils.gone(findViewById<View>(R.id.loginLayout))
        ViewUtils.gone(findViewById<TextView>(R.id.errorStateHint))
        ViewUtils.gone(findViewById<LinearLayout>(R.id.login_type_layout))
        displayLoginAnimation(true)
    }

    private fun loginAfterBindDevice() {
        // Decides how to log in again after a device-binding or verification step.
        val username = AccountManager.getInstance().username
        val password = AccountManager.getInstance().password
        val empty = TextUtils.isEmpty(username)
        val empty1 = TextUtils.isEmpty(password)
        // A stored username and password, no login already running and no online session mean an
        // automatic login is requested over EventBus. The LoginRequest handler in this class acts
        // only on "auto_login_after_sign_up", so this class does not act on that request.
        if (!empty && !empty1 && !XMPPConnectionManager.getInstance().isDoLogin && !AccountManager.getInstance().isOnline) {
            Log.d(TAG, "autologin after bind device")
            EventBusHelper.sendEvent(LoginRequest("normal_auto_login"))
        } else {
            Log.d(TAG, "manual login after bind device")
            // Otherwise a one-key session logs in again with "one_key_login", and every other case
            // goes through login(), which validates the form first.
            if (AccountManager.getInstance().isOneKeyLogin) {
                this.loginPresenter?.startLogin("one_key_login")
            } else {
                login()
            }
        }
    }

    private fun onBindDeviceConfirm(v: View) {
        // The login type must be set before loginAfterBindDevice, because the login it starts
        // reads this value from XMPPConnectionManager.
        XMPPConnectionManager.setmLoginType("BindMainTrustDevice")
        loginAfterBindDevice()
        bindDeviceDialog!!.dismiss()
    }

    private fun onBindDeviceCancel(v: View) {
        bindDeviceDialog!!.dismiss()
        // Declining the binding hands the presenter a LoginEvent with code 13 and clears the
        // stored binding info. The dialog is dismissed first so it does not stay over whatever the
        // presenter shows next.
        loginPresenter!!.handleLoginResult(LoginEvent(13, ""))
        AccountManager.getInstance().bindDeviceInfo = ""
    }

    private fun exitApp() {
        (application as AKApplication).doPreparedWorkBeforeExit(2, null)
        finish()
        AppContextProvider.sendStopService(false, false, true)
    }

    private fun requestCodeFromDialog(phoneView: TextView, codeButtonTag: TextView, hintTag: TextView, v: View) {
        // Copies a phone number typed in a separate dialog into the main form, then clicks the
        // main get-code button. Nothing happens when that phone field is empty.
        val text = phoneView.text
        if (text == null || text.isEmpty()) {
            return
        }
        val codeButton = findViewById<TextView>(R.id.get_code_btn)
        // The button is reset first, so the click below is not blocked by a countdown that is
        // still running.
        resetSmsCodeButton(codeButton)
        findViewById<ClearEditText>(R.id.accountInput).setText(phoneView.text)
        // Storing the dialog's views as tags makes the countdown and the wrong-code watcher mirror
        // their text and enabled state into that dialog.
        findViewById<TextView>(R.id.get_code_btn).tag = codeButtonTag
        findViewById<TextView>(R.id.code_wrong_hint).tag = hintTag
        findViewById<TextView>(R.id.get_code_btn).performClick()
    }

    private fun loginWithDialogCode(codeView: TextView, phoneView: TextView, v: View) {
        // Requires both a code and a phone number in the dialog. The code is copied into the main
        // code input, then login(true) sends it with the resend flag.
        val text = codeView.text
        if (!(text == null || text.isEmpty())) {
            val text1 = phoneView.text
            if (!(text1 == null || text1.isEmpty())) {
                findViewById<ClearEditText>(R.id.codeInput).setText(codeView.text)
                login(true)
            }
        }
    }

    // Account input with surrounding control characters trimmed and inner spaces removed.
    private fun getTrimmedAccount(): String {
        return findViewById<ClearEditText>(R.id.accountInput).text.toString()
                .trim { it <= ' ' }
                .replace(" ", "")
    }

    private fun onCodeDialogDismiss(dialogInterface: DialogInterface) {
        // Clearing these tags stops the countdown, the country code and the wrong-code hint from
        // mirroring into a dialog that no longer exists.
        findViewById<TextView>(R.id.get_code_btn).tag = null
        findViewById<TextView>(R.id.countryCodeTV).tag = null
        findViewById<TextView>(R.id.code_wrong_hint).tag = null
    }

    private fun showBackDelayed(delay: Long) {
        // The Handler is built on the main looper, so even a delay of 0 starts TransitionActivity
        // on a later main-loop pass, after showBack has run. The callback returns false, which
        // leaves the message open to default handling.
        showBack()
        Handler(Handler.Callback(fun(msg: Message): Boolean {
            startActivity(Intent(this, TransitionActivity::class.java))
            return false
        })).sendEmptyMessageDelayed(0, delay)
    }

    private fun onTipDialogDismiss(v: View) {
        dialog?.dismiss()
    }

    private fun onDeleteAccountConfirm(position: Int, phone: String, adapter: BaseAdapter, v: View) {
        // Deletes the manager's entry at the same position as the tapped row. The typed inputs are
        // cleared only when the local row holds the phone number being deleted.
        AccountManager.getInstance().deleteAccount(AccountManager.getInstance().accountInfos[position] as AccountInfo)
        if (accountInfos[position].phone == phone) {
            findViewById<ClearEditText>(R.id.accountInput).setText("")
            findViewById<ClearEditText>(R.id.codeInput).setText("")
        }
        // Removes the local row only while the position is still in range. The dropdown closes
        // once the list is empty and otherwise redraws.
        if (accountInfos.size > position) {
            accountInfos.removeAt(position)
        }
        if (accountInfos.size == 0) {
            popupWindow?.dismiss()
        } else {
            adapter.notifyDataSetChanged()
        }
        iBaseActivity.dismissAlertDialog()
    }

    private fun handleLoadLocalDataSuccess(event: BusEvent) {
        // Runs for every BusEvent posted to this activity. Nothing happens when no server is
        // configured.
        Log.i(TAG, "handle load local data success")
        val server = AccountManager.getInstance().server
        if (server != null) {
            // Without automatic UI switching the user has to tap the background to continue.
            if (!server.isAutoSwitchUI) {
                // A login that is not manual leaves the spinner hidden and makes a tap on the
                // background the trigger for entering the main screen. A manual login continues
                // straight away.
                if (loginPresenter!!.loginType != "manual_login") {
                    hideLoginAnimation()
                    Log.w(TAG, "you need switch ui manually")
                    findViewById<ImageView>(R.id.launcherBG).setOnClickListener { navigateToMainActivity() }
                    return
                }
            }
            navigateToMainActivity()
        }
    }

    /** The typed account left the history and none remains: the inputs start empty. */
    private fun selectHistoryAccount() {
        findViewById<ClearEditText>(R.id.accountInput).setText("")
        findViewById<ClearEditText>(R.id.codeInput).setText("")
    }

    private fun onDeleteAccountCancel(v: View) {
        iBaseActivity.dismissAlertDialog()
    }

    private fun showErrorState() {
        // Layout for NORMAL_ERROR. The hint and slogan are shown and the form is hidden; showLogo
        // runs, but logoLayout is set to gone a few lines later, so the logo ends up hidden.
        ViewUtils.visible(findViewById<TextView>(R.id.errorStateHint))
        showSlogan()
        ViewUtils.gone(findViewById<View>(R.id.loginLayout))
        ViewUtils.gone(findViewById<LinearLayout>(R.id.login_type_layout))
        showLogo()
        ViewUtils.visible(findViewById<ImageView>(R.id.launcherBG))
        ViewUtils.gone(findViewById<LinearLayout>(R.id.beep_choose_server_layout))
        ViewUtils.gone(findViewById<View>(R.id.logoLayout))
        ViewUtils.gone(findViewById<TextView>(R.id.beep_set_btn))
        ViewUtils.gone(findViewById<TextView>(R.id.app_name))
    }

    private fun login(isResendMsg: Boolean = false) {
        // checkLoginInput shows its own hints and toasts, so this method simply stops when
        // validation fails.
        if (!checkLoginInput()) {
            return
        }
        val pwd: CharSequence? = getPassword()
        // An empty password after trimming shows a toast and resets the connection manager's login
        // type to "default".
        if (pwd.isNullOrEmpty()) {
            EventBusHelper.sendEvent(ToastEventFactory.newToastEvent(StringUtils.getStrByResId(R.string.passwd_not_null)))
            XMPPConnectionManager.setmLoginType("default")
            return
        }
        // Marks a manual login for showUpdateDialog and records whether the password was filled in
        // automatically, which judgeIsAutoInputPwd reads from the password toggle.
        this.isLoginStarted = true
        AccountManager.getInstance().isAutoInputPwd = this.judgeIsAutoInputPwd()
        // For code categories 3 and 4 the typed SMS code is stored as its MD5 hash. The
        // code-request counter is reset to -1 before the presenter starts "manual_login", with
        // isResendMsg passed through as its resend flag.
        if (isCodeLoginType()) {
            AccountManager.getInstance().setLoginCode(Md5Util.MD5Encode(findViewById<ClearEditText>(R.id.codeInput).text.toString()))
        }
        AccountManager.getInstance().setGetLoginCodeTimes(-1)
        this.loginPresenter?.startLogin("manual_login", 0, isResendMsg)
    }

    private fun showSdcardError() {
        // Puts the storage error text in the hint, then switches to NORMAL_ERROR, whose layout
        // shows that hint.
        findViewById<TextView>(R.id.errorStateHint).text = resources.getString(R.string.have_not_accessiable_sdcard)
        setCurrentMode(LaunchModeEnum.NORMAL_ERROR)
    }

    private fun showLoginLayout() {
        // Layout for HAS_INFO. The login background is loaded, the logo and slogan are hidden, and
        // the form, login-type buttons, server chooser, settings button and app name are shown.
        loadLoginBackground()
        ViewUtils.gone(findViewById<View>(R.id.logoLayout))
        ViewUtils.gone(findViewById<TextView>(R.id.sloganTV))
        ViewUtils.visible(findViewById<View>(R.id.loginLayout))
        ViewUtils.visible(findViewById<LinearLayout>(R.id.login_type_layout))
        Log.i(TAG, "server isSupportRegisterUser:" + AccountManager.isSupportRegisterUser())
        ViewUtils.visible(findViewById<LinearLayout>(R.id.beep_choose_server_layout))
        ViewUtils.visible(findViewById<TextView>(R.id.beep_set_btn))
        ViewUtils.visible(findViewById<TextView>(R.id.app_name))
        ViewUtils.gone(findViewById<LinearLayout>(R.id.newServerSelectLayout))
        // Runs after the server chooser was made visible, so beepHidden takes priority over it.
        if (beepHidden) {
            ViewUtils.gone(findViewById<LinearLayout>(R.id.beep_choose_server_layout))
        }
    }

    private fun gotoRegister(phone: String) {
        // Opens registration with the sign-up purpose and the phone number already filled in.
        startActivity(Intent(this, BoxTalkRegisterActivity::class.java).apply {
            putExtra("purpose", "for_sign_up")
            putExtra("register_phone", phone)
        })
    }

    private fun onGotoPhoneSetting(v: View) {
        AkeyChatUtils.gotoPhoneSetting()
        iBaseActivity.dismissAlertDialog()
    }

    private fun hideLogo() {
        // Hides the logo and the slogan together. showLauncherView calls it only when
        // hideLogoOnLoading is set.
        ViewUtils.gone(findViewById<View>(R.id.logoLayout))
        ViewUtils.gone(findViewById<TextView>(R.id.sloganTV))
    }

    private fun onPhoneSettingCancel(v: View) {
        iBaseActivity.dismissAlertDialog()
    }

    /**
     * 设置引导页
     */
    private fun setupGuidePages() {
        // The app version is recorded first, so the guide is marked as seen even when no images
        // exist. With zero ids the flag is cleared and nothing is inflated.
        val count = guideIds.size
        AccountManager.getInstance().setmOldAppVersion(AKApplication.getAppVersionCode())
        if (count < 1) {
            //there is nothing image to show
            this.isFirstLaunch = false
            Log.w(TAG, "there is nothing guide image do not show image")
            return
        }
        // The stub is inflated only here. The layout consumes touches, so the screen underneath
        // cannot be used while the guide covers it.
        guideLayout = (findViewById<View>(R.id.guideStub) as ViewStub).inflate() as AkeyRelativeRootLayout
        guideLayout!!.consumeTouchEvent(true)
        bottomIndicator = findViewById(R.id.app_bottom_indicator)
        val pkgpath = application.packageResourcePath
        Log.i(TAG, "we get installed apk path:$pkgpath")
        val images = ArrayList<ImageView>(count)
        // One full-size, stretched ImageView is built per resource id, in order, and the
        // AKeyPopupView adapter gives them to the pager.
        for (i in 0 until count) {
            val imageView = ImageView(this)
            imageView.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            )
            imageView.scaleType = ImageView.ScaleType.FIT_XY
            imageView.setImageResource(guideIds[i])
            images.add(imageView)
        }
        this.guideAdapter = AKeyPopupView(images)
        findViewById<ViewPager>(R.id.guidePager).adapter = guideAdapter
        findViewById<ViewPager>(R.id.guidePager).addOnPageChangeListener(
                object : ViewPager.OnPageChangeListener {
                    override fun onPageSelected(position: Int) {
                        val pageCount = guideIds.size
                        if (bottomIndicator != null) {
                            // The indicator shows a 1-based page number out of the total. With
                            // three images, the second page (position 1) shows 2 and 3.
                            bottomIndicator!!.text = getString(
                                    R.string.image_select_cursor,
                                    position + 1, pageCount
                            )
                        }
                        // Only the last page shows the start button. With three images that is
                        // position 2, and every other page hides the button again.
                        if (position == pageCount - 1) {
                            val startBtn = findViewById<View>(R.id.start_use_btn) as Button
                            ViewUtils.visible(startBtn)
                            startBtn.setOnClickListener {
                                if (guideLayout != null) {
                                    // Touch consumption is turned off before the slide, so the
                                    // screen underneath can take taps during and after the
                                    // animation.
                                    guideLayout!!.consumeTouchEvent(false)
                                }
                                // The guide slides up by its own height over 500 ms. After the
                                // slide ends it is hidden, the first-launch flag is cleared, and
                                // the user goes to the main screen if already logged in; otherwise
                                // normalOperation starts the usual login decision.
                                val guideAnimator = ObjectAnimator.ofFloat(guideLayout, "translationY",
                                        0f, -guideLayout!!.height.toFloat())
                                guideAnimator.addListener(object : AnimatorListenerAdapter() {

                                    override fun onAnimationEnd(animation: Animator) {
                                        super.onAnimationEnd(animation)
                                        ViewUtils.gone(guideLayout)
                                        isFirstLaunch = false
                                        if (AKApplication.isAppHadLogin()) {
                                            navigateToMainActivity()
                                        } else {
                                            normalOperation()
                                        }
                                    }
                                })
                                guideAnimator.duration = 500
                                guideAnimator.start()
                            }
                        } else {
                            ViewUtils.gone(findViewById<Button>(R.id.start_use_btn))
                        }
                    }

                    override fun onPageScrolled(
                            position: Int, p1: Float,
                            pixels: Int
                    ) {
                        Log.i(TAG, "position:$position,p-offset:$p1,offset-pixels:$pixels")
                    }

                    override fun onPageScrollStateChanged(state: Int) {
                        //ignore nothing todo
                    }
                }
        )
    }

    /**
     * 确认
     * @param v
     */
    private fun onGuideDialogConfirm(v: View?) {
        // Starts the same validated manual login as the login button, then closes the host's alert
        // dialog.
        login()
        iBaseActivity.dismissAlertDialog()
    }

    /**
     * 一键登录
     * @param v
     */
    private fun onFeedbackLoginClick(v: View?) {
        // When the user is logged in through the feedback path, a restart prompt replaces the
        // one-key login. Otherwise the flag is set before OneKeyLoginHelper starts, and the
        // account dropdown is closed.
        if (AccountManager.getInstance().isLoginByFeedBack && AKApplication.isAppHadLogin()) {
            quiteFeedbackRestart()
        } else {
            AccountManager.getInstance().oneKeyLoginStarted = true
            OneKeyLoginHelper.startOneLogin(
                    this,
                    authHelper
            )
            if (popupWindow != null) {
                popupWindow!!.dismiss()
            }
        }
    }

    /**
     * 关闭alert
     * @param view
     */
    private fun onAlertDismissClick(view: View?) {
        iBaseActivity.dismissAlertDialog()
    }

    /**
     * 账户登录
     * @param view
     */
    private fun onAccountLoginTabClick(view: View?) {
        // The tapped button is hidden and buttons 3 and 4 are shown, matching what
        // showLoginTypeBtn does for category 1. Both inputs are cleared before the category
        // changes.
        ViewUtils.gone(view)
        ViewUtils.visible(findViewById<View>(R.id.login_3_btn) as RelativeLayout)
        ViewUtils.visible(findViewById<View>(R.id.login_4_btn) as RelativeLayout)
        findViewById<ClearEditText>(R.id.accountInput).text.clear()
        findViewById<ClearEditText>(R.id.codeInput).text.clear()
        selectLoginCategory(1)
        if (null != popupWindow) {
            popupWindow!!.dismiss()
        }
    }

    /**
     * 确认
     * @param v
     */
    private fun onLoginConfirmClick(v: View?) {
        // The retry repeats the kind of login that was running: "manual_login" in NORMAL_LOGIN
        // mode, otherwise "normal_auto_login", with 1 as the second argument.
        iBaseActivity.dismissAlertDialog()
        if (loginPresenter != null) {
            loginPresenter!!.startLogin(if (currentMode == LaunchModeEnum.NORMAL_LOGIN.name)
                "manual_login" else "normal_auto_login", 1)
        }
    }

    /**
     * 验证码登录
     * @param view
     */
    private fun onCodeLoginTabClick(view: View?) {
        // Selects category 2, which selectLoginCategory sets up as an id input with a password.
        // Buttons 2 and 4 are shown, matching what showLoginTypeBtn does for category 2.
        ViewUtils.gone(view)
        findViewById<ClearEditText>(R.id.codeInput).text.clear()
        findViewById<ClearEditText>(R.id.accountInput).text.clear()
        ViewUtils.visible(findViewById<View>(R.id.login_2_btn) as RelativeLayout)
        ViewUtils.visible(findViewById<View>(R.id.login_4_btn) as RelativeLayout)
        selectLoginCategory(2)
        if (null != popupWindow) {
            popupWindow!!.dismiss()
        }
    }

    /**
     * 关闭alert
     * @param view
     */
    private fun onAlertCloseClick(view: View?) {
        iBaseActivity.dismissAlertDialog()
    }

    private fun onCategory3TabClick(view: View?) {
        // Category 3 is the phone number with an SMS code.
        selectLoginCategory(3)
        if (null != popupWindow) {
            popupWindow!!.dismiss()
        }
    }

    /**
     * 一键登录
     * @param view
     */
    private fun onRetryOneKeyLoginClick(view: View?) {
        // Sets the retry flag on AccountManager before repeating the login decision of
        // loginAfterBindDevice.
        if (dialog != null) {
            dialog!!.dismiss()
        }
        AccountManager.getInstance().isRetryLogin = true
        loginAfterBindDevice()
    }

    private fun trimInputFilter(source: CharSequence, start: Int, end: Int,
                                dest: Spanned?, dstart: Int, dend: Int): CharSequence {
        // As an InputFilter this replaces each insertion with its trimmed form, so a pasted " ab "
        // becomes "ab" and a typed space on its own becomes empty text.
        return source.trim()
    }

    /**
     * 登录失败确认
     * @param view
     */
    private fun onLoginFailedConfirm(view: View?) {
        // A one-key session forgets its stored phone, the dialog closes, and the presenter
        // receives LoginEvent code 13, the same code the bind-cancel path sends.
        if (AccountManager.getInstance().isOneKeyLogin) {
            AccountManager.getInstance().oneKeyLoginPhone = ""
        }
        if (dialog != null) {
            dialog!!.dismiss()
        }
        loginPresenter!!.handleLoginResult(LoginEvent(13, ""))
    }

    private fun onSwitchToCategory3(view: View) {
        // Resets the form to category 3, the phone number with an SMS code.
        selectLoginCategory(3)
    }

    /**
     * 对话框回调函数
     */
    private fun onErrorDialogAction(errorCode: Int, act: AKeyLauncherActivity, isTryAgain: Boolean,
                                    view: View) {
        // The branches are checked in order and only the first match runs. Because isTryAgain is
        // tested before 34 and the later codes, a code of 34 with isTryAgain true only closes the
        // dialog.
        if (errorCode == 65400) {
            if (dialog != null) {
                dialog!!.dismiss()
            }
            try {
                // Starts a forced version check through the shared update dialog. Any exception
                // from it is only printed, so the screen stays usable.
                updateDialog.startCheckVersion(true)
            } catch (e: Throwable) {
                e.printStackTrace()
            }

        } else if (errorCode == 12) {
            // Opens the about page with the purpose that asks it to check the app version. The
            // current dialog stays open.
            val intent = Intent(this, AboutAPPActivity::class.java)
            intent.putExtra("purpose", "check_app_ver")
            startActivity(intent)
        } else if (isTryAgain) {
            if (dialog != null) {
                dialog!!.dismiss()
            }
        } else if (errorCode == 34) {
            // The progress dialog covers the screen while clearUserCountInfo edits and saves the
            // account store on a background thread; uiThread closes it when that finishes.
            iBaseActivity.showPGDialog(R.string.waiting)
            doAsync {
                act.clearUserCountInfo()
                uiThread {
                    act.iBaseActivity.dismissPGDialog()
                }
            }
        } else if (errorCode == 28 || errorCode == 46 || errorCode == 47) {
            // These codes clear the SMS code input and close the dialog on the UI thread.
            act.runOnUiThread { clearCodeInputAndDismiss(act) }
        } else if (errorCode == 48) {
            // The get-code button is clicked first, which starts a new countdown and request, and
            // the dialog closes afterwards.
            findViewById<TextView>(R.id.get_code_btn).performClick()
            if (dialog != null) {
                dialog!!.dismiss()
            }
        } else {
            if (dialog != null) {
                dialog!!.dismiss()
            }
        }
    }

    /**
     * 扫码
     * @param v
     */
    private fun onScanServerClick(v: View?) {
        // In the feedback-login state a restart prompt is shown instead of the enterprise chooser.
        if (AccountManager.getInstance().isLoginByFeedBack && AKApplication.isAppHadLogin()) {
            quiteFeedbackRestart()
        } else {
            AkeyChatUtils.startChooseEnterpriseActivity(this, "scan_server")
        }
    }

    /**
     * 关闭对话框并清空验证码
     */
    private fun clearCodeInputAndDismiss(act: AKeyLauncherActivity) {
        // Takes the activity explicitly, so the lambda in onErrorDialogAction can call it through
        // runOnUiThread.
        if (act.dialog != null) {
            act.dialog!!.dismiss()
        }
        act.findViewById<ClearEditText>(R.id.codeInput).setText("")
    }

    /**
     * 设置新消息提示音
     * @param v
     */
    private fun onBeepSettingClick(v: View?) {
        // Opens the notification sound settings screen.
        startActivity(Intent(this@AKeyLauncherActivity, BeepSettingActivity::class.java))
    }

    /**
     * @param v
     */
    private fun onDialogDismissClick(v: View?) {
        if (dialog != null) {
            dialog!!.dismiss()
        }
    }

    /**
     * 处理回车键
     * @param v
     * @param keyCode
     * @param event
     * @return
     */
    private fun onBackKeyDown(v: View?, keyCode: Int, event: KeyEvent): Boolean {
        // Attached as the key listener of the code input. Only ACTION_DOWN of the Enter key logs
        // in, so one press starts one login; returning false lets the input still handle every key
        // itself.
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                KeyEvent.KEYCODE_ENTER -> {
                    login()
                }
            }//ignore others
        }
        return false
    }

    /**
     * 关闭对话框
     * @param v
     */
    private fun onDialogCloseClick(v: View?) {
        if (dialog != null) {
            dialog!!.dismiss()
        }
    }

    /**
     * @param v
     */
    private fun onSelectCountryClick(v: View?) {
        AkeyChatUtils.startSelectCountry(this)
    }

    /**
     * 对话框回调函数
     */
    private fun onErrorCodeAction(errorCode: Int, act: AKeyLauncherActivity, view: View) {
        // Codes 24 and 401 also clear the typed SMS code. Every code closes the dialog.
        if (24 == errorCode || 401 == errorCode) {
            findViewById<ClearEditText>(R.id.codeInput).setText("")
        }
        if (dialog != null) {
            dialog!!.dismiss()
        }
    }

    /**
     * 开始登录
     * @param any
     */
    private fun onAutoLoginFinished(any: Any?) {
        // Bound to the login button through RxView with a one-second throttle, so repeated taps
        // start at most one login per second.
        login()
    }

    /**
     * 切换到另外一种登录类型
     */
    private fun onSwitchLoginCategoryClick(view: View?) {
        // From an id category (2 or 4) the account is cleared and the full category 3 setup runs.
        // From 1 or 3 only changeToCodeLogin(3) runs, which keeps the typed phone number.
        val canSwitchToWekeyCategory = (loginPresenter!!.loginCategory == 2
                || loginPresenter!!.loginCategory == 4)
        if (canSwitchToWekeyCategory) {
            findViewById<ClearEditText>(R.id.accountInput).text.clear()
            selectLoginCategory(3)
        } else {
            changeToCodeLogin(3)
        }
        if (dialog != null) {
            dialog!!.dismiss()
        }
    }

    private fun onPurposeIntentClick(localIntent: Intent, act: AKeyLauncherActivity, v: View) {
        // The same Intent object is shared with onAltPurposeIntentClick. Each click overwrites the
        // "purpose" extra before starting WebViewActivity, so each link opens its own page.
        localIntent.putExtra("purpose", "62c151646774c20e")
        act.startActivity(localIntent)
    }

    /**
     * 取消功能
     * @param v
     */
    private fun onDialogCancelClick(v: View?) {
        // Only closes the shared dialog; no login state changes.
        if (dialog != null) {
            dialog!!.dismiss()
        }
    }

    private fun onAltPurposeIntentClick(localIntent: Intent, act: AKeyLauncherActivity, v: View) {
        // Writes the other "purpose" value into the shared Intent before starting it; see
        // onPurposeIntentClick.
        localIntent.putExtra("purpose", "234fr56gce5gc5t5")
        act.startActivity(localIntent)
    }

    /**
     * @param v
     */
    private fun onDialogNegativeClick(v: View?) {
        // Only closes the shared dialog.
        if (dialog != null) {
            dialog!!.dismiss()
        }
    }

    private fun onResetToCategory3(view: View) {
        // Resets the form to category 3.
        selectLoginCategory(3)
    }

    /**
     * 登录异常对话框确认
     * @param view
     */
    private fun onLoginErrorAction(act: AKeyLauncherActivity, e: AKLoginException, psaawdstr: String, view: View) {
        // Closes the dialog first, then retries the login that failed.
        if (dialog != null) {
            dialog!!.dismiss()
        }
        // A one-key retry is possible only in one-key mode with a stored one-key phone; an empty
        // phone turns it off.
        var canTryOneKeyLogin = AccountManager.getInstance().isOneKeyLogin
        if (canTryOneKeyLogin) {
            val phone = AccountManager.getInstance().oneKeyLoginPhone
            canTryOneKeyLogin = !(phone == null || phone.isEmpty())
        }
        // In a code category without a one-key retry, a code carried by the exception is put back
        // into the input and sent again with login(true). With no code, the feedback code dialog
        // opens.
        if ((act.isCodeLoginType()) && !canTryOneKeyLogin) {
            val code = e.codeInput
            if (code == null || code.isEmpty()) {
                act.showCodeVertifyForFeedBack()
            } else {
                findViewById<ClearEditText>(R.id.codeInput).setText(e.codeInput)
                login(true)
            }
        } else {
            // All other cases store the given password and restart the login with the resend flag:
            // "one_key_login" when possible, otherwise the presenter's current login type.
            AccountManager.getInstance().password = psaawdstr
            if (loginPresenter != null) {
                loginPresenter!!.startLogin(if (canTryOneKeyLogin) "one_key_login" else loginPresenter!!.loginType, 0, true)
            }
        }
    }

    /**
     * 获取验证码
     * @param v
     */
    private fun onGetCodeClick(v: View?) {
        // An empty account shows the inline hint and stops. Otherwise the code input gets focus
        // and the keyboard before getCode validates and sends the request.
        val phoneNumber = findViewById<ClearEditText>(R.id.accountInput).text
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            findViewById<TextView>(R.id.phone_empty_hint).text = getString(R.string.code_login_12)
            ViewUtils.visible(findViewById<TextView>(R.id.phone_empty_hint))
            return
        }
        findViewById<ClearEditText>(R.id.codeInput).requestFocus()
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(findViewById<ClearEditText>(R.id.codeInput), 0)
        getCode()
    }

    /**
     * 引导页不可见时进入主界面
     */
    private fun navigateToMainActivity(): Boolean {
        // Returns false while the guide covers the screen, so onCreate and the guide's own finish
        // decide when to leave.
        if (guideLayout != null && guideLayout!!.visibility == View.VISIBLE) {
            //guid view is show exist not start main activity
            Log.w(TAG, "guide view is visible do not intent to main activity")
            return false
        }
        Log.i(TAG, "REMOVE MAYCRASH")
        // Reaching this point removes the crash-loop counter written in onCreate, so this launch
        // counts as a normal one. handleLaunchIntent may then finish the activity.
        KeyValueStore.KV().remove("maycrash_key")
        handleLaunchIntent()
        hideLoginAnimation()
        return true
    }

    /**
     * 输入框焦点回调
     * @param view
     * @param hasFocus
     */
    private fun onCodeInputFocusChange(view: View, hasFocus: Boolean) {
        // Despite its name, this listener is attached to the account input: gaining focus opens
        // the saved-account dropdown and losing focus closes it.
        if (hasFocus) {
            showPopuWindow()
        } else {
            if (popupWindow != null) popupWindow!!.dismiss()
        }
    }

    private fun onAccountItemClick(adapterView: AdapterView<*>, view: View, i: Int, l: Long) {
        // Fills the form from a tapped saved account. An account with no country code is treated
        // as "86", and that code is stored in AccountManager and shown.
        val accountInfo = accountInfos[i]
        var countryCode = accountInfo.countryCode
        if (TextUtils.isEmpty(countryCode)) { // 没有国家区号时默认为86
            countryCode = "86"
        }
        Log.i("lwxcode", "selectedCountryCode is $countryCode+" + accountInfo.countryCode + "+")
        AccountManager.getInstance().countryCode = countryCode
        setCountryCode(countryCode)
        // Foreign phone numbers are stored with "00" plus the country code. For country "44",
        // "00447700" becomes "7700". The AccountInfo object itself is changed here.
        if (accountInfo.isUserPhone && countryCode != "86") {
            if (accountInfo.phone.startsWith("00$countryCode")) {
                val cutCountryCode = accountInfo.phone.substring("00$countryCode".length)
                accountInfo.phone = cutCountryCode

            }

        }

        // Only id accounts update lastPhone.
        if (!accountInfo.isUserPhone) {
            lastPhone = accountInfo.phone
        }
        findViewById<ClearEditText>(R.id.accountInput).setText(accountInfo.phone)
        val accountManager = AccountManager.getInstance()
        accountManager.setPwdSaveValidDate(accountInfo.savePwdTag)
        accountManager.setPwdSetDate(accountInfo.savePwdData)
        accountManager.setAccountPwdTagWithData(accountInfo)
        accountManager.setToken(accountInfo.isToken)
        // The saved password is dropped when it has expired, when it was never saved (save date
        // 0), or when the account logs in by token, so the password field starts empty.
        if (accountManager.isPwdInvalid || accountManager.pwdSaveValidDate == 0 || accountInfo.isToken) {
            accountInfo.pwd = ""
        }
        val codeInput = findViewById<ClearEditText>(R.id.codeInput)
        codeInput.setText(accountInfo.pwd)
        // A filled password switches the input to hidden-password mode and sets the toggle's icon,
        // although the toggle itself is hidden again further down.
        if (!accountInfo.pwd.isNullOrEmpty()) {
            findViewById<ImageView>(R.id.displayHideSwitch).setImageResource(R.drawable.ic_pwd_hide_gray)
            codeInput.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }


        // The manager takes the account's password, username and either its phone or its login
        // key. For an id account the phone is cleared and the typed value becomes the login key.
        accountManager.currentMd5Pwd = accountInfo.pwd
        accountManager.username = accountInfo.uName
        if (accountInfo.isUserPhone) {
            accountManager.phone = accountInfo.phone
        }else{
            accountManager.phone = ""
            accountManager.loginKey = accountInfo.phone
        }


        // The category follows the account: a phone account gives 1, a phone account with a token
        // gives 3, and an id account gives 2, even with a token. Category 3 gets the code form;
        // the others get the password form.
        var realLoginCategory = 2
        if (accountInfo.isUserPhone) {
            realLoginCategory = 1
        }
        if (accountInfo.isToken && accountInfo.isUserPhone) {
            realLoginCategory = 3
        }
        loginPresenter!!.selectLoginCategory(realLoginCategory)
        if (accountInfo.isToken && accountInfo.isUserPhone) {
            changeToCodeLogin(loginPresenter!!.getLoginCategory())
        } else {
            changeToPwdLogin(loginPresenter!!.getLoginCategory())
        }

        // 隐藏密码显示切换按钮
        ViewUtils.gone(findViewById<ImageView>(R.id.displayHideSwitch))
        //消除下拉list
        popupWindow?.dismiss()
    }


    private fun onManualLoginClick(view: View) {


            // Bound to the contact-feedback row. It starts a manual login with the resend flag
            // set.
            loginPresenter?.startLogin("manual_login", 0, true)



    }

    private fun updateCreateTime() {
        // Stores the current time from DateUtils in createTime, the same field the dropdown's
        // dismiss listener writes.
        createTime = DateUtils.getCurDateLong()
    }


    private fun hasAgreedPrivacy(): Boolean {
        // Returns false until the preference has been written as true. onCreate sends the user to
        // StartActivity in that case, and onDestroy uses the same check to match its teardown to
        // what onCreate set up.
        return getSharedPreferences("agree_privacy", Context.MODE_PRIVATE).getBoolean("agree_privacy", false)
    }

    private fun dismissDialog(view: View) {
        // Closes the reused dialog that showToast displays.
        alertDialog?.dismiss()
    }


    private fun showLogo() {
        // With a configured background on screen, the logo stays hidden.
        if (backgroundLoaded) {
            Log.w(TAG, "use config bg dot display logo layout")
            return
        }

            ViewUtils.visible(findViewById<View>(R.id.logoLayout))

    }


    private fun showUpdateDialog2(updateBean: UpdateBean?) {
        // A null bean or an upgrade value of 0 shows nothing. Otherwise the dialog appears once,
        // because hasShownAuto is set and later LiveData emissions are then skipped.
        if (updateBean == null) {
            return
        }
        if (updateBean.upgrade != 0 && !UpdateManager.getInstance().hasShownAuto) {
            updateDialog.init()
            UpdateManager.getInstance().hasShownAuto = true
        }

    }

    private fun initView() {
        // Shows the password toggle on the first edit of the code input, except in category 3.
        // changeToCodeLogin removes this watcher and changeToPwdLogin adds it back.
        codeInputListener = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                if (findViewById<ImageView>(R.id.displayHideSwitch).visibility != View.VISIBLE &&
                        3 != loginPresenter!!.loginCategory)
                    ViewUtils.visible(findViewById<ImageView>(R.id.displayHideSwitch))
            }
        }
        Log.i(TAG, "loginCategory is " + AccountManager.getInstance().loginCategory)
        // The presenter takes the saved category before the watchers are attached, so the toggle
        // watcher is added only when the form starts in category 1 or 2.
        loginPresenter!!.selectLoginCategory(AccountManager.getInstance().loginCategory)
        val isCategory3Or4 = loginPresenter!!.loginCategory == 3 || loginPresenter!!.loginCategory == 4
        if (!isCategory3Or4) {
            findViewById<ClearEditText>(R.id.codeInput).addTextChangedListener(codeInputListener)
        }
        // Enables the login button only while both the account and the code input hold text, and
        // clears both hints on every change.
        val loginTextListener = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                if (s != null) {
                    findViewById<TextView>(R.id.realLogin).isEnabled = findViewById<ClearEditText>(R.id.accountInput).text.length > 0
                            && findViewById<ClearEditText>(R.id.codeInput).text.length > 0
                }
                ViewUtils.gone(findViewById<TextView>(R.id.phone_empty_hint))
                findViewById<TextView>(R.id.code_wrong_hint).text = ""
            }
        }
        findViewById<ClearEditText>(R.id.codeInput).addTextChangedListener(loginTextListener)
        // Trims every insertion into the code input. changeToCodeLogin and changeToPwdLogin
        // replace these filters again later.
        findViewById<ClearEditText>(R.id.codeInput).filters = arrayOf<InputFilter>(
                InputFilter { source, start, end, dest, dstart, dend ->
                    trimInputFilter(source, start, end, dest, dstart, dend)
                }
        )
        // Account edits reopen the filtered dropdown while the input has focus, so the list
        // narrows as the user types. The login button and hints are updated as for the code input.
        findViewById<ClearEditText>(R.id.accountInput).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                if (findViewById<ClearEditText>(R.id.accountInput).isFocused) {
                    showPopuWindow()
                }
                if (s != null) {
                    findViewById<TextView>(R.id.realLogin).isEnabled = findViewById<ClearEditText>(R.id.accountInput).text.length > 0
                            && findViewById<ClearEditText>(R.id.codeInput).text.length > 0
                }
                ViewUtils.gone(findViewById<TextView>(R.id.phone_empty_hint))
                findViewById<TextView>(R.id.code_wrong_hint).text = ""
            }
        })
        // Layout and label setup: dividers for the login area, the privacy texts and colours, the
        // server chooser and settings buttons, and the hidden launcher background.
        findViewById<LinearLayout>(R.id.ll_login_env).showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE or LinearLayout.SHOW_DIVIDER_END
        findViewById<TextView>(R.id.tv_register_count_new).setOnClickListener { onSwitchToCategory3(it) }
        findViewById<TextView>(R.id.tv_privacy_start).setTextColor(resources.getColor(R.color.notice_type_unselect))
        findViewById<TextView>(R.id.tv_privacy_and).setTextColor(resources.getColor(R.color.notice_type_unselect))
        findViewById<TextView>(R.id.tv_policy).setTextColor(resources.getColor(R.color.btn_login_beep))
        findViewById<TextView>(R.id.tv_privacy).setTextColor(resources.getColor(R.color.btn_login_beep))
        ViewUtils.visible(findViewById<LinearLayout>(R.id.beep_choose_server_layout))
        ViewUtils.visible(findViewById<TextView>(R.id.beep_set_btn))
        ViewUtils.visible(findViewById<TextView>(R.id.app_name))
        ViewUtils.gone(findViewById<ImageView>(R.id.launcherBG))
        findViewById<LinearLayout>(R.id.beep_choose_server_layout).setOnClickListener { onScanServerClick(it) }
        findViewById<TextView>(R.id.beep_set_btn).setOnClickListener { onBeepSettingClick(it) }
        // With the id-first configuration, the switch label offers the phone login when the saved
        // category is 2 and the id login otherwise.
        if (app.flavor.AKApplication.configuration.defaultUseAkeyIDLogin()) {
            if (AccountManager.getInstance().loginCategory == 2) {
                findViewById<TextView>(R.id.loginX).text = getString(R.string.login_with_id)
            } else {
                findViewById<TextView>(R.id.loginX).text = getString(R.string.login_with_phone)
            }
        }
        // Enter in the code input starts a login; see onBackKeyDown.
        findViewById<ClearEditText>(R.id.codeInput).setOnKeyListener { v, keyCode, event ->
            onBackKeyDown(v, keyCode, event)
        }
        // Lets the eye icon switch the code input between hidden and visible text.
        AKTools.addClickListenerForPasswordSwitch(findViewById<ClearEditText>(R.id.codeInput), findViewById<ImageView>(R.id.displayHideSwitch))
        // 选择国家
        findViewById<TextView>(R.id.countryCodeTV).setOnClickListener { onSelectCountryClick(it) }
        // throttleFirst lets the first tap in each one-second window through. Taps at 0, 400 and
        // 1200 ms start logins at 0 and 1200 ms only.
        RxView.clicks(findViewById<TextView>(R.id.realLogin))
                .throttleFirst(1000L, TimeUnit.MILLISECONDS)
                .subscribe { onAutoLoginFinished(it) }

        val countryCode: String = AccountManager.getInstance().countryCode
        setCountryCode(countryCode)

        // Chooses the text to put in the account input. No stored username leaves it empty; phone
        // categories (1 and 3) use the stored phone, and other countries drop the "00" prefix, so
        // "0044123" with code "44" becomes "123"; id categories use the login key.
        val loginKey: String?
        if (AccountManager.getInstance().username == null) {
            loginKey = null
        } else if (loginPresenter!!.loginCategory == 1
                || loginPresenter!!.loginCategory == 3) {
            if ("86" == AccountManager.getInstance().countryCode) {
                loginKey = AccountManager.getInstance().phone
            } else {
                loginKey = AccountManager.getInstance().phone?.removePrefix("00" + countryCode)
            }
        } else {
            loginKey = AccountManager.getInstance().loginKey
        }
        if (findViewById<ClearEditText>(R.id.accountInput) != null) {
            findViewById<ClearEditText>(R.id.accountInput).setText(loginKey)
        }
        if (!TextUtils.isEmpty(loginKey)) {
            if (findViewById<ClearEditText>(R.id.accountInput) != null) {
                findViewById<ClearEditText>(R.id.accountInput).setSelection(findViewById<ClearEditText>(R.id.accountInput).text.length)
            }
            // With an account filled in for a password category, the saved password is filled in
            // too, unless the account uses a token. Either way it becomes the current MD5
            // password, and the toggle is hidden to mark the field as filled automatically.
            val profile = AccountManager.getInstance()
            if (profile.loginCategory == 1 || profile.loginCategory == 2) {
                val pwd = profile.password
                if (pwd != null && !pwd.isEmpty()) {
                    if (!AccountManager.getInstance().isToken) {
                        findViewById<ClearEditText>(R.id.codeInput).setText(profile.password)
                    }
                    profile.setCurrentMd5Pwd(profile.password)
                    ViewUtils.gone(findViewById<ImageView>(R.id.displayHideSwitch))
                } else if (AccountManager.getInstance().server != null
                        && AccountManager.getInstance().server.enterpriseId != null) {
                    // saved phone numbers of other countries carry the "00" + country code prefix
                    val phonePrefix = if (countryCode.isNotEmpty() && countryCode != "86") "00" + countryCode else ""
                    // Without a saved password, the first saved account of the same enterprise
                    // whose phone matches is used. An expired password fills nothing, and a token
                    // account fills nothing either.
                    for (info in profile.accountInfos) {
                        // A typed key matches a stored number with or without the prefix. With
                        // prefix "0044", the key "123" matches the stored phone "0044123".
                        val samePhoneWithoutPrefix = if (phonePrefix.isNotEmpty()) loginKey == info.phone.removePrefix(phonePrefix) else false
                        if (info.ent.enterpriseId.equals(AccountManager.getInstance().server.enterpriseId)
                                && (loginKey.equals(info.phone) || samePhoneWithoutPrefix)) {
                            Log.i(TAG, "pwd is invalid," + profile.isPwdInvalid(info.savePwdTag, info.savePwdData))
                            if (profile.isPwdInvalid(info.savePwdTag, info.savePwdData)) {
                                Log.i(TAG, "pwd is invalid")
                            } else if (!info.isToken) {
                                findViewById<ClearEditText>(R.id.codeInput).setText(info.pwd)
                                profile.setCurrentMd5Pwd(info.pwd)
                                ViewUtils.gone(findViewById<ImageView>(R.id.displayHideSwitch))
                            }
                            break
                        }
                    }
                }
            } else {
                Log.i(TAG, "dont set pwd,is code login")
            }
        }
        // Opening the keyboard saves the current top margin in savedEnvTopMargin and moves the area to
        // 40dp. Closing it restores the saved margin. A close with no preceding open restores 0.
        // savedEnvTopMargin already holds pixels, so it is restored without conversion.
        iBaseActivity.registerSoftKeyboardListener(object : SoftKeyboardListener {
            // The server chooser comes back only with a physical network connection and outside
            // AUTO_LOGIN, whose layout keeps it hidden.
            override fun softKeyboardClose() {
                if (NetworkUtils.isNetWorkAvailableInPhysical()) {
                    if (!currentMode.equals(LaunchModeEnum.AUTO_LOGIN.name)) {
                        ViewUtils.visible(findViewById<LinearLayout>(R.id.beep_choose_server_layout))
                    }
                }
                val lp = findViewById<LinearLayout>(R.id.ll_login_env).layoutParams as LinearLayout.LayoutParams
                Log.i(TAG, "current top is " + lp.topMargin + "***" + ViewUtils.dp2px(savedEnvTopMargin, this@AKeyLauncherActivity))
                lp.topMargin = savedEnvTopMargin.toInt()
                findViewById<LinearLayout>(R.id.ll_login_env).layoutParams = lp
                softInputOpen = false
            }

            override fun softKeyboardOpen() {
                // The "login with" switch label is hidden only while the form is on screen. The
                // server chooser is always hidden while typing.
                if (findViewById<View>(R.id.loginLayout).visibility == View.VISIBLE)
                    ViewUtils.gone(findViewById<TextView>(R.id.loginX))
                ViewUtils.gone(findViewById<LinearLayout>(R.id.beep_choose_server_layout))
                val lp = findViewById<LinearLayout>(R.id.ll_login_env).layoutParams as LinearLayout.LayoutParams
                savedEnvTopMargin = lp.topMargin.toFloat()
                lp.topMargin = ViewUtils.dp2px(40.0f, this@AKeyLauncherActivity)
                findViewById<LinearLayout>(R.id.ll_login_env).layoutParams = lp
                softInputOpen = true
            }
        })
        // One Intent object serves both policy links; each click handler sets its own "purpose"
        // extra before starting it.
        val intent = Intent(context, WebViewActivity::class.java)
        findViewById<TextView>(R.id.tv_policy).setOnClickListener { onPurposeIntentClick(intent, this, it) }
        findViewById<TextView>(R.id.tv_privacy).setOnClickListener { onAltPurposeIntentClick(intent, this, it) }

        // For languages other than Chinese, the two privacy link texts move below the checkbox.
        // "and" sits right of the checkbox, and the privacy link sits right of "and" with a 5 dp
        // gap. Each RIGHT_OF rule is removed before the new anchor is added.
        if (!FileUtil.currentLanguageIsChinese(this)) {

            val layoutParams = findViewById<TextView>(R.id.tv_privacy_and).layoutParams as RelativeLayout.LayoutParams
            layoutParams.addRule(RelativeLayout.BELOW, R.id.check_privacy)
            layoutParams.removeRule(RelativeLayout.RIGHT_OF)
            layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.check_privacy)

            val layoutParams2 = findViewById<TextView>(R.id.tv_privacy).layoutParams as RelativeLayout.LayoutParams
            layoutParams2.addRule(RelativeLayout.BELOW, R.id.check_privacy)
            layoutParams2.removeRule(RelativeLayout.RIGHT_OF)
            layoutParams2.addRule(RelativeLayout.RIGHT_OF, R.id.tv_privacy_and)
            layoutParams2.leftMargin = DensityUtils.dip2px(5.0f)

        }
        findViewById<TextView>(R.id.use_code).setOnClickListener { onResetToCategory3(it) }
        findViewById<TextView>(R.id.get_code_btn).setOnClickListener { onGetCodeClick(it) }
        findViewById<ClearEditText>(R.id.accountInput).setOnFocusChangeListener { v, hasFocus ->
            onCodeInputFocusChange(v, hasFocus)
        }
        findViewById<RelativeLayout>(R.id.contact_feedback).setOnClickListener { onManualLoginClick(it) }
        // Copies every change of the wrong-code hint into the TextView stored in its tag, so a
        // code dialog opened through requestCodeFromDialog shows the same message.
        findViewById<TextView>(R.id.code_wrong_hint).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                val codeWrongHintTV = findViewById<TextView>(R.id.code_wrong_hint)
                if (codeWrongHintTV.tag is TextView) {
                    (codeWrongHintTV.tag as TextView).text = codeWrongHintTV.text
                }
            }
        })

    }

    private fun showSlogan() {
        ViewUtils.visible(findViewById<TextView>(R.id.sloganTV))
    }


    private fun showVerifyCodeDialog(showErrorInfo: Boolean, infoStr: String?, showFeedbackBtn: Boolean) {
        // There are three paths. An open dialog with an error shows only its error line; an
        // existing dialog is re-shown if hidden; otherwise a new dialog is built and shown.
        if (showErrorInfo && akeyDialog != null) {
            anchorView!!.findViewById<TextView>(R.id.verify_error_text).visibility = if (showErrorInfo) View.VISIBLE else View.GONE
            return
        }
        if (akeyDialog != null) {
            if (!dialogShowing) {
                dialogShowing = true
                akeyDialog!!.show()
            }
            return
        }
        akeyDialog = AKeyDialog(this)
        anchorView = LayoutInflater.from(this).inflate(R.layout.verify_code, null)
        akeyDialog?.setCanceledOnTouchOutside(false)
        akeyDialog?.setTitle(AKApplication.getAppName())
        val accountEdit = anchorView!!.findViewById<EditText>(R.id.smsCodeInput)
        val smsBtn = anchorView!!.findViewById<TextView>(R.id.obtainSMSCode)
        val errorTV = anchorView!!.findViewById<TextView>(R.id.verify_error_text)
        val feedbackTV = anchorView!!.findViewById<TextView>(R.id.contact_feedback)
        // The feedback link appears only when the caller asks for it and the server supports
        // feedback. Tapping it closes the dialog and restarts the presenter's current login type
        // with the resend flag.
        if (showFeedbackBtn && AccountManager.getInstance().supportFeedback()) {
            feedbackTV.text = AkeyChatUtils.formatText(getString(R.string.feedback_code_hint),
                getString(R.string.feedback_contact), resources.getColor(R.color.main_green)) {
                akeyDialog?.dismiss()
                loginPresenter?.run {
                    startLogin(loginType, 0, true)
                }
            }
            ViewUtils.visible(feedbackTV)
            feedbackTV.movementMethod = LinkMovementMethod.getInstance()
        }
        if (infoStr != null && infoStr.isNotEmpty()) {
            anchorView!!.findViewById<TextView>(R.id.verify_code_hint).text = infoStr
        }
        // A new code is requested by logging in again with the login type "default" and an empty
        // code. The error line is hidden and the countdown restarts first.
        smsBtn.setOnClickListener {
            ViewUtils.gone(errorTV)
            startSmsCountdown(smsBtn)
            XMPPConnectionManager.setmLoginType("default")
            XMPPConnectionManager.setmVerifyCode("")
            loginAfterBindDevice()
        }
        errorTV.visibility = if (showErrorInfo) View.VISIBLE else View.GONE
        akeyDialog?.setPositiveButton(getString(R.string.ensure)) {
            // Codes shorter than 4 characters are rejected with a toast, so "123" never reaches
            // the server. A valid code is sent with login type "TrustVerifyCode" through
            // loginAfterBindDevice.
            if (accountEdit.text.toString().length < 4) {
                Toast.makeText(this, R.string.format_verify_code, Toast.LENGTH_SHORT).show()
            } else {
                ViewUtils.gone(errorTV)
                iBaseActivity.closeInput(accountEdit)
                XMPPConnectionManager.setmLoginType("TrustVerifyCode")
                XMPPConnectionManager.setmVerifyCode(accountEdit.text.toString())
                loginAfterBindDevice()
            }
        }
        // Cancelling closes the dialog and gives the presenter LoginEvent code 13, the same code
        // used when a binding is declined.
        akeyDialog?.setNegativeButton(getString(R.string.cancel)) {
            akeyDialog?.dismiss()
            loginPresenter!!.handleLoginResult(LoginEvent(13, ""))
        }
        // Dismissal by any route resets the login type and code and drops the dialog reference, so
        // the next call builds a new dialog.
        akeyDialog?.setOnDismissListener {
            dialogShowing = false
            XMPPConnectionManager.setmLoginType("default")
            XMPPConnectionManager.setmVerifyCode("")
            akeyDialog = null
        }
        akeyDialog?.setContentView(anchorView)
        akeyDialog?.show()
        dialogShowing = true
        // The countdown starts as soon as a new dialog appears, on the assumption that showing it
        // coincides with a code being sent.
        startSmsCountdown(smsBtn)
    }

    private fun setCountryCodeVisible(show: Boolean) {
        // Shows the country code and its divider for phone input and hides both otherwise. Hiding
        // does not change the enabled state.
        if (show) {
            ViewUtils.visible(findViewById<TextView>(R.id.countryCodeTV))
            ViewUtils.visible(findViewById<TextView>(R.id.divider))
            findViewById<TextView>(R.id.countryCodeTV).isEnabled = true
        } else {
            ViewUtils.gone(findViewById<TextView>(R.id.countryCodeTV))
            ViewUtils.gone(findViewById<TextView>(R.id.divider))
        }
    }

    private fun checkSdcardPath(): Boolean {
        // Returns false in two cases: no storage path, which shows the error layout, or too little
        // free space, which shows a toast and exits the app. Otherwise the path is recorded.
        if (ActionConstants.sdcardPath == null) {
            showSdcardError()
            return false
        }
        if (!FileUtil.checkSdcardCapability()) {
            iBaseActivity.showToast(getString(R.string.sdcard_no_enough_space))
            exitApp()
            return false
        }
        // The first known path is saved as the root path. A later, different path is only logged,
        // and the saved one is kept.
        val rootPath = AccountManager.getInstance().getRootPath()
        if (rootPath == null) {
            Log.d(TAG, "save sdcard path: " + ActionConstants.sdcardPath)
            AccountManager.getInstance().setRootPath(ActionConstants.sdcardPath)
        } else if (rootPath == ActionConstants.sdcardPath) {
            Log.d(TAG, "sdcard path " + ActionConstants.sdcardPath + " has been saved.")
        } else {
            Log.d(TAG, "sdcard path " + ActionConstants.sdcardPath
                    + " has changed, the saved path is " + rootPath)
        }
        return true
    }

    private fun removeMayCrashKey(code: Long) {
        // Runs 3 seconds after onCreate through the timer there, and also on entering the main
        // screen. Once the key is gone, the next launch starts its count again at 1.
        Log.i(TAG, "REMOVE MAYCRASH")
        KeyValueStore.KV().remove("maycrash_key")
    }

    private fun onOneLoginClick(v: View) {
        // Switches to category 3 before starting the one-key helper, so the form matches the login
        // the helper starts.
        selectLoginCategory(3)
        OneKeyLoginHelper.startOneLogin(this, authHelper)
    }

    private fun dismissProgressOnTick(tick: Long) {
        // Runs when the one-key timeout timer fires and simply closes the progress dialog shown
        // while waiting.
        iBaseActivity.dismissPGDialog()
    }

    private fun refreshLoginButtons(tick: Long) {
        // Runs after the one-key timeout and shows the login-type buttons for the current category
        // without the one-key button.
        showLoginTypeBtn(loginPresenter!!.loginCategory, false)
    }

    private fun onCloseAlertClick(v: View) {
        iBaseActivity.dismissAlertDialog()
    }

    private fun startSmsCountdown(smsCodeBtn: TextView) {
        // Starts a 60-second countdown on the button and on a TextView stored in its tag, if any.
        // Both are disabled until the count ends.
        countdownSeconds = 60
        var bind: TextView? = null
        if (smsCodeBtn.tag != null && smsCodeBtn.tag is TextView) bind = (smsCodeBtn.tag as TextView)
        smsCodeBtn.isEnabled = false
        bind?.isEnabled = false
        countdownDisposable?.dispose()
        // The interval ticks every second, and each step sleeps one more second on the io thread
        // before it decrements the shared counter. The first value shown is therefore 59.
        countdownDisposable = Observable.interval(0, 1, TimeUnit.SECONDS)
            .observeOn(Schedulers.io())
            .map {
                Thread.sleep(1000)
                --countdownSeconds
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                try {
                    // At 0 both views get back their label and are enabled, and resetSmsCodeButton
                    // disposes this countdown. Every other value is shown through the
                    // get_sms_again text.
                    if (it == 0) {
                        smsCodeBtn.text = getString(R.string.get_verify_code)
                        bind?.text = getString(R.string.get_verify_code)
                        smsCodeBtn.isEnabled = true
                        bind?.isEnabled = true

                        resetSmsCodeButton(smsCodeBtn)
                    } else {
                        smsCodeBtn.text = getString(R.string.get_sms_again, it)
                        bind?.text = getString(R.string.get_sms_again, it)
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
            )
    }

    private fun onCancelAlertClick(v: View) {
        iBaseActivity.dismissAlertDialog()
    }

    private fun onRetryAlertClick(v: View) {
        iBaseActivity.dismissAlertDialog()
    }

    private fun onLogoutClick(v: View) {
        // Clears the stored password, turns off feedback login and saves the configuration before
        // restarting. The save has to happen first because the process is killed at the end.
        val instance = AccountManager.getInstance()
        instance.password = null
        instance.encryptedPassword = null //清空保存的密码
        instance.setLoginByFeedBack(false, true)
        instance.saveLoginConfig()
        iBaseActivity.dismissAlertDialog()
        // 重启应用
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        } else {
            Log.e(TAG, "restart failed")
        }
        //清空应用内的信息
        BadgeManager.getSingleton().clearBadge(appContext)
        android.os.Process.killProcess(android.os.Process.myPid())
    }

   private fun handleLaunchIntent() {
        // In feedback-login mode the activity stays, and only a pending ACTION_SEND share is
        // handed on.
        if (AccountManager.getInstance().isLoginByFeedBack) {
            if (pendingIntent != null && Intent.ACTION_SEND == pendingIntent?.action)
                AkeyChatUtils.handleOutsideIntent(pendingIntent, this)
            return
        }
        // Otherwise MainActivity starts on a cleared task, with the pending intent's action and
        // the whole pending intent under "enter_main_activity_purpose_key". This activity finishes
        // with no transition.
        val mainIntent = Intent(applicationContext, MainActivity::class.java)
        Log.w(TAG, "check our purpose:" + pendingIntent)
        if (pendingIntent != null)
            mainIntent.action = pendingIntent!!.action
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        mainIntent.putExtra("enter_main_activity_purpose_key", pendingIntent)
        startActivity(mainIntent)
        overridePendingTransition(0, 0)
        finish()
    }

    private fun onIgnoreAlertClick(v: View) {
        iBaseActivity.dismissAlertDialog()
    }

    private fun trimInputFilter2(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int) =
        source.trim()

    private fun loadLoginBackground() {
        // Without a login page URL the default background is shown and the logo stays hidden.
        val pageUrl = AccountManager.getInstance().server?.loginPageUrl
        if (pageUrl.isNullOrEmpty()) {
            backgroundLoaded = false
            ViewUtils.gone(findViewById(R.id.logoLayout))
            ViewUtils.gone(findViewById(R.id.sloganTV))
            findViewById<ImageView>(R.id.launcherBG).setImageResource(R.drawable.bg_launcher)
        } else {
            Observable.just(pageUrl)
                .map {
                    // The image is cached under the app cache path, named by the MD5 of its URL,
                    // and downloaded only when that file does not exist yet. Every later load
                    // reads the cached file.
                    val filePath = FileUtil.getAKCachePath(this@AKeyLauncherActivity) + Md5Util.MD5Encode(it)
                    if (!FileUtil.checkPathValid(filePath)) {
                        val imgBytes =
                            HttpURLTools.getBytesFromHttpsUrl(it, 600000, null, null)
                        if (imgBytes != null) {
                            BitmapUtil.saveFile(imgBytes, filePath)
                            FileUtil.readBitmapFromLocalFile(filePath)
                        }
                    }
                    // A failed download or read falls to the error callback, which shows the default background.
                    FileUtil.readBitmapFromLocalFile(filePath)
                }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .`as`(bindAutoDispose())
                .subscribe({
                    // On success the downloaded image replaces the background and backgroundLoaded
                    // is set, which keeps showLogo from covering it.
                    backgroundLoaded = true
                    ViewUtils.gone(findViewById(R.id.logoLayout))
                    ViewUtils.gone(findViewById(R.id.sloganTV))
                    findViewById<ImageView>(R.id.launcherBG).setImageDrawable(BitmapUtil.bitmapToDrawable(it))
                }, {
                    findViewById<ImageView>(R.id.launcherBG).setImageResource(R.drawable.bg_launcher)
                    AkeyChatUtils.logException(it)
                })
        }
    }

    private fun resetSmsCodeButton(smsCodeBtn: TextView) {
        // Stops any running countdown, then restores the label and enabled state on the button and
        // on any TextView stored in its tag.
        countdownDisposable?.dispose()
        smsCodeBtn.text = getString(R.string.get_verify_code)
        smsCodeBtn.isEnabled = true
        var viewTag: TextView? = null
        if (smsCodeBtn.tag != null && smsCodeBtn.tag is TextView) viewTag = smsCodeBtn.tag as TextView
        viewTag?.run {
            text = getString(R.string.get_verify_code)
            isEnabled = true
        }
    }


    private fun loadStartupBackground() {
        // Same cache scheme as loadLoginBackground, but for the startup URL. With no URL the
        // default background shows, together with the logo and slogan.
        val pageUrl =  AccountManager.getInstance().server?.startupPageUrl
        if (pageUrl.isNullOrEmpty()) {
            backgroundLoaded = false
            ViewUtils.gone(findViewById(R.id.logoLayout))
            ViewUtils.gone(findViewById(R.id.sloganTV))
            showLogo()
            showSlogan()
            findViewById<ImageView>(R.id.launcherBG).setImageResource(R.drawable.bg_launcher)
        } else {
            Observable.just(pageUrl).map{ url->
                var filePath = FileUtil.getAKCachePath(this) + Md5Util.MD5Encode(url)
                Log.i(TAG, "bg path is " + filePath)
                if (!FileUtil.checkPathValid(filePath)) {
                    var imgBytes = HttpURLTools.getBytesFromHttpsUrl(url, 600000, null, null)
                    BitmapUtil.saveFile(imgBytes, filePath)
                }
                // Decoding runs on the io scheduler and the result arrives on the main thread. A
                // failure removes the cached file through onStartupBackgroundError, so the next
                // launch downloads it again.
                FileUtil.readBitmapFromLocalFile(filePath) }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .`as`(bindAutoDispose())
                    .subscribe({ onBackgroundBitmapLoaded(it) }) { onStartupBackgroundError(pageUrl, it) }
        }
    }

    private fun checkLoginInput(): Boolean {
        // The checks run in order and stop at the first failure: hints are cleared, the privacy
        // box must be ticked, a login key must exist, and a phone number must have at least 6
        // characters.
        ViewUtils.gone(findViewById<TextView>(R.id.phone_empty_hint))
        findViewById<TextView>(R.id.code_wrong_hint).text = ""

        Log.i(TAG, "qztlogintype is " + loginPresenter!!.loginCategory)
        val checkbox = findViewById<CheckBox>(R.id.check_privacy)
        if (!checkbox.isChecked) {
            showPrivacyPopupwindow()
            return false
        }
        val isPhoneLogin = loginPresenter!!.loginCategory == 1
                || loginPresenter!!.loginCategory == 3
        // For phone categories outside "86", getLoginKey prefixes "00" plus the code, so an empty
        // input still passes this check. The length check below then catches it.
        if (getLoginKey().isNullOrEmpty()) {
            if (isPhoneLogin)
                iBaseActivity.showToast(R.string.phone_should_not_be_null)
            else
                iBaseActivity.showToast(R.string.account_name_should_not_be_null)
            XMPPConnectionManager.setmLoginType("default")
            return false
        }
        // The length is measured on the typed text without the prefix, so "12345" is rejected and
        // "123456" passes.
        if (isPhoneLogin && getTrimmedAccount().length < 6) {
            findViewById<TextView>(R.id.phone_empty_hint).text = getString(R.string.code_login_14)
            ViewUtils.visible(findViewById<TextView>(R.id.phone_empty_hint))
            return false
        }
        return true
    }

    private fun onBackgroundBitmapLoaded(bitmap: Bitmap) {
        // Hides the logo, slogan and login-type buttons. The image is applied only while the form
        // is hidden, so a late startup image does not replace the login background.
        backgroundLoaded = true
        ViewUtils.gone(findViewById<View>(R.id.logoLayout))
        ViewUtils.gone(findViewById<LinearLayout>(R.id.login_type_layout))
        ViewUtils.gone(findViewById<TextView>(R.id.sloganTV))
        if (findViewById<View>(R.id.loginLayout).visibility != View.VISIBLE) {
            findViewById<ImageView>(R.id.launcherBG).setImageDrawable(BitmapUtil.bitmapToDrawable(bitmap))
        } else {
            Log.w(TAG, "login mode do not refresh splash bg")
        }
    }

    private fun startLoginCheck() {
        // Runs the environment detection on the io scheduler and passes each result to the
        // presenter on the main thread. An empty result does nothing.
        Observable.just("start-check")
            .flatMap { this.getEnvironmentDetectObservable(it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<LoginEvent>() {
                override fun onNext(loginEvent: LoginEvent) {
                    loginPresenter!!.handleLoginResult(loginEvent)
                }
            })
    }

    private fun onStartupBackgroundError(url: String, throwable: Throwable) {
        // Deletes the cached file named by the MD5 of the URL, if present, so a broken download is
        // not read again.
        Log.e(TAG, "startUpUrl failed is " + throwable.message)
        val cachePath = FileUtil.getAKCachePath(this) + Md5Util.MD5Encode(url)
        if (FileUtil.isFileExist(cachePath)) {
            FileUtil.deleteFile(cachePath)
        }
        AkeyChatUtils.logException(throwable)
    }

    fun changeToCodeLogin(category: Int) {
        // Turns the second input into an SMS code field. The registration link is hidden in
        // category 3, and the password fields give way to the code button, a numeric input and a
        // 4-character limit.
        if (category == 3) {
            ViewUtils.gone(findViewById<TextView>(R.id.tv_register_count_new))
        } else {
            ViewUtils.visible(findViewById<TextView>(R.id.tv_register_count_new))
        }
        findViewById<ClearEditText>(R.id.codeInput).setText("")
        findViewById<ClearEditText>(R.id.codeInput).setHint(this.getString(R.string.pls_input_sms_code))
        ViewUtils.visible(findViewById<TextView>(R.id.get_code_btn))
        findViewById<TextView>(R.id.pwd_title).setText(this.getString(R.string.code_login_4))
        ViewUtils.gone(findViewById<TextView?>(R.id.use_code))
        findViewById<ClearEditText>(R.id.codeInput).removeTextChangedListener(codeInputListener)
        findViewById<ClearEditText>(R.id.codeInput).setInputType(InputType.TYPE_CLASS_NUMBER)
        // Only the presenter's category is set here; selectLoginCategory's other steps, such as
        // account filters, do not run.
        this.loginPresenter!!.onlySetLoginCategory(category)
        ViewUtils.gone(findViewById<ImageView>(R.id.displayHideSwitch))
        findViewById<TextView>(R.id.realLogin).text = this.getString(R.string.login) + "/" + this.getString(R.string.signup_btn)
        // Runs while the category is 3 or 4, so putPwdWhenChangeLoginType fills nothing and the
        // code field stays empty.
        putPwdWhenChangeLoginType()
        findViewById<ClearEditText>(R.id.codeInput).setFilters(arrayOf(InputFilter.LengthFilter(4), trimfilter))
    }

    fun changeToPwdLogin(category: Int) {
        // Turns the second input back into a password field. The stored login code and its request
        // counter are cleared, so a later login does not send an old code.
        findViewById<TextView>(R.id.realLogin).text = this.getString(R.string.login)
        AccountManager.getInstance().loginCode = ""
        AccountManager.getInstance().getLoginCodeTimes = -1
        ViewUtils.visible(findViewById<TextView>(R.id.tv_register_count_new))
        findViewById<ClearEditText>(R.id.codeInput).setHint(this.getString(R.string.input_pwd))
        // Dropping the code's length filter first lets the stored password and passwords longer
        // than 4 characters be entered whole.
        findViewById<ClearEditText>(R.id.codeInput).setFilters(arrayOf(trimfilter))
        // The stored password is filled in only for accounts without a token.
        if (!AccountManager.getInstance().isToken) {
            findViewById<ClearEditText>(R.id.codeInput).setText(AccountManager.getInstance().password)
        }
        ViewUtils.gone(findViewById<TextView>(R.id.get_code_btn))
        ViewUtils.visible(findViewById<ImageView>(R.id.displayHideSwitch))
        findViewById<TextView>(R.id.pwd_title).setText(this.getString(R.string.password))
        ViewUtils.visible(findViewById<TextView?>(R.id.use_code))
        findViewById<ClearEditText>(R.id.codeInput).addTextChangedListener(codeInputListener)
        findViewById<ClearEditText>(R.id.codeInput).setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        this.loginPresenter!!.onlySetLoginCategory(category)
        putPwdWhenChangeLoginType()
    }

    fun checkOneKeyLogin() {
        // Asks the one-key helper to check its environment again; nothing happens before
        // initOneKey has created it.
        authHelper?.checkEnvAvailable(1)
    }

    override fun clearPwd() {
        // A null text empties the code input. This runs on the presenter's request and on
        // ClearPwdEvent.
        findViewById<ClearEditText>(R.id.codeInput)?.setText(null)
    }

    fun clearUserCountInfo() {
        // Removes the first saved account of the current server whose phone equals the login key.
        // Errors during that search are ignored, so the credentials below are still cleared and
        // saved.
        val accountManager = AccountManager.getInstance()
        try {
            for (accountInfo in accountManager.accountInfos) {
                if (accountManager.server != null && accountManager.serverId.equals(accountInfo.ent.enterpriseId) && accountInfo.phone.equals(accountManager.loginKey)) {
                    accountManager.deleteAccount(accountInfo)
                    break
                }
            }
        } catch (ignored: Throwable) {

        }
        accountManager.password = ""

        accountManager.loginKey = ""
        accountManager.phone = ""

        accountManager.clearPhoneAndLoginKey()
        accountManager.saveLoginConfig()

    }

    /**
     * Opens the QR scanner to choose a server.
     */
    @Suppress("UNUSED_PARAMETER")
    fun clickScan(v: View) {
        AkeyChatUtils.startQRCodeScanActivity(iBaseActivity, "scan_server")
    }


    fun dealEnterprise() {
        // The first call of judgeNewUIGuide only records the version and returns false, so the
        // chooser below opens only on later launches.
        val showNewGuide = judgeNewUIGuide()
        val serverId = AccountManager.getInstance().serverId
        needQueryWritePermission = showNewGuide && serverId != null && serverId.isNotEmpty()
        // With no server configured the password and server data are dropped, and auto login
        // cannot start. On later launches the enterprise chooser opens with a required search.
        if (serverId == null || serverId.isEmpty()) {
            AccountManager.getInstance().password = ""
            Log.i(TAG, "serverId is null or empty ,stop auto login")
            AccountManager.getInstance().clearServerAndEnterprise()
            if (showNewGuide) {
                showBack()
                val intent = Intent(this, NewChooseEnterpriseActivity::class.java)
                intent.putExtra("purpose", "scan_server")
                intent.putExtra("must_search", "must_search")
                startActivity(intent)
            }
        }
    }


    override fun dealGetCodeForLogin(errorId: Int, message: String?) {
        // Error 41 shows nothing. Any other error shows an alert and makes the code button usable
        // again.
        if (errorId != 41) {
            iBaseActivity.showAlertDialog(message) { onAlertDismissClick(it) }
            val v = findViewById<TextView>(R.id.get_code_btn)
            resetSmsCodeButton(v)

        }
    }

    override fun disableLoginView() {
        // Locks the form while a login runs. enableLoginView reverses this and also re-enables the
        // server icon.
        findViewById<ClearEditText>(R.id.accountInput).isEnabled = false
        findViewById<ClearEditText>(R.id.codeInput).isEnabled = false
        findViewById<TextView>(R.id.realLogin).isEnabled = false
        findViewById<ImageView>(R.id.displayHideSwitch).isEnabled = false
    }

    override fun dismissLoginResultDialog() {
        loginResultDialog?.let {
            loginResultDialog?.dismiss()
        }
    }


    fun displayLoginAnimation(showWindow: Boolean) {
        // True shows only the inline spinner. False hides it and shows a modal loading dialog with
        // a transparent background and 10% dim, created on first use.
        if (showWindow) {
            ViewUtils.visible(findViewById<SpinKitView>(R.id.loginAnim))
        } else {
            ViewUtils.gone(findViewById<SpinKitView>(R.id.loginAnim))
            if (dialog2 == null) {
                dialog2 = Dialog(this)
                dialog2?.setContentView(R.layout.loading_anim)
                dialog2?.setCanceledOnTouchOutside(false)
            }
            dialog2?.show()
            dialog2?.window?.decorView?.setPadding(0, 0, 0, 0)
            val window = dialog2?.window
            window?.setBackgroundDrawableResource(R.color.transparent_absolute)
            window?.setDimAmount(0.1f)
        }

    }

    override fun displayLoginView() {
        // Reapplies the presenter's current category, then switches to the HAS_INFO layout.
        selectLoginCategory(this.loginPresenter!!.loginCategory)
        setCurrentMode(LaunchModeEnum.HAS_INFO)
    }

    override fun enableLoginView() {
        findViewById<ImageView>(R.id.serverSelectIcon).isEnabled = true
        findViewById<ClearEditText>(R.id.accountInput).isEnabled = true
        findViewById<ClearEditText>(R.id.codeInput).isEnabled = true
        findViewById<TextView>(R.id.realLogin).isEnabled = true
        findViewById<ImageView>(R.id.displayHideSwitch).isEnabled = true
    }

    fun getAkey(): String {
        // Looks for the first saved account of the current server whose unit id equals the stored
        // username. Phone accounts give "", id accounts give their phone field, or their akey when
        // that is empty. No match gives "".
        val accountManager = AccountManager.getInstance()
        for (accountInfo in accountManager.accountInfos) {
            if (accountManager.server != null
                && accountManager.server.enterpriseId == accountInfo.ent.enterpriseId
                && !(accountManager.username == null || accountManager.username.isEmpty())
                && accountManager.username == accountInfo.unitId
            ) {
                return if (accountInfo.isUserPhone) "" else if (accountInfo.phone == null || accountInfo.phone.isEmpty()) accountInfo.akey else accountInfo.phone
            }
        }
        return ""
    }

    fun getCode() {
        // Sends a code request by starting a manual login, after the same checks as the login
        // button.
        if (!checkLoginInput()) {
            return
        }
        findViewById<TextView>(R.id.pwd_title).setText(getString(R.string.code_login_4))
        val codeBtn = findViewById<TextView>(R.id.get_code_btn)
        startSmsCountdown(codeBtn)
        // Counts code requests. -1, 0 or another value below 1 becomes 1, and 1 becomes 2.
        if (AccountManager.getInstance().getLoginCodeTimes > 0) {
            AccountManager.getInstance().getLoginCodeTimes = AccountManager.getInstance().getLoginCodeTimes + 1
        } else {
            AccountManager.getInstance().getLoginCodeTimes = 1
        }
        val codeCounterView = findViewById<TextView>(R.id.get_code_btn).tag as? TextView
        // The resend flag is true when the button carries a dialog's view as its tag, which means
        // the request came from that dialog.
        loginPresenter?.startLogin("manual_login", 0, codeCounterView != null)
        findViewById<ClearEditText>(R.id.codeInput).requestFocus()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(findViewById<ClearEditText>(R.id.codeInput), 0)
    }
    override fun getCountryCode(): String {
        return AccountManager.getInstance().getCountryCode()
    }
    override fun getCountryName(): String {
        return AKApplication.getCountryName(AccountManager.getInstance().getCountryCode())
    }

    override fun getLoginKey():String? {
        // Builds the account key for the current category. Phone categories outside "86" get "00"
        // plus the code, so "7700" with code "44" gives "00447700"; other categories return null.
        return when (this.loginPresenter!!.loginCategory) {
            1, 3 -> {
                val code = AccountManager.getInstance().getCountryCode()
                if ("86" == code) {
                    getTrimmedAccount()
                } else {
                    "00$code" + getTrimmedAccount()
                }
            }
            2, 4 -> {
                getTrimmedAccount()
            }
            else -> {
                Log.w(TAG, "unsupported  login type")
                null
            }
        }
    }

    override fun getPassword(): String {
        // Trims characters at or below a space from both ends. The first phase moves st past
        // leading ones and the second moves et back; "  ab " gives "ab", and an input made only of
        // spaces gives "".
        val pwd = findViewById<ClearEditText>(R.id.codeInput).text.toString()
        var st = 0
        var et = pwd.length - 1
        var flag = false
        while (st <= et) {
            val c: Char = if (flag) pwd[et] else pwd[st]
            if (!flag) {
                if (c.toInt() <= ' '.toInt()) {
                    st++
                } else {
                    flag = true
                }
            } else {
                if (c.toInt() <= ' '.toInt()) {
                    et--
                } else {
                    break
                }
            }
        }
        return pwd.subSequence(st, et + 1).toString()
    }

    override fun gotoSignWithPhone(phone: String) {
        // Used when the presenter needs a sign-up; the phone number is passed to registration.
        Log.i(TAG, "phone length is " + phone.length)
        gotoRegister(phone)
    }

    override fun hideLoginAnimation() {
        // Hides both the inline spinner and the loading dialog, whichever one is showing.
        ViewUtils.gone(findViewById<SpinKitView>(R.id.loginAnim))
        dialog2?.dismiss()
    }

    fun hideLoginTypeBtn() {
        // Hides all four login-type buttons, for instance while the one-key check is still
        // pending.
        ViewUtils.gone(findViewById<RelativeLayout>(R.id.login_1_btn))
        ViewUtils.gone(findViewById<RelativeLayout>(R.id.login_2_btn))
        ViewUtils.gone(findViewById<RelativeLayout>(R.id.login_3_btn))
        ViewUtils.gone(findViewById<RelativeLayout>(R.id.login_4_btn))
        customizedUi()
    }

    fun initLoginTypeBtn() {
        //登录方式切换
        findViewById<RelativeLayout>(R.id.login_1_btn).setOnClickListener { this.onFeedbackLoginClick(it) }
        findViewById<RelativeLayout>(R.id.login_2_btn).setOnClickListener { this.onAccountLoginTabClick(it) }
        findViewById<RelativeLayout>(R.id.login_3_btn).setOnClickListener { this.onCodeLoginTabClick(it) }
        findViewById<RelativeLayout>(R.id.login_4_btn).setOnClickListener { this.onCategory3TabClick(it) }
        customizedUi()
    }

    fun initOneKey() {
        // The helper reports token results through a weak reference, so it does not keep the
        // activity alive. The login page pre-fetch uses the configured timeout.
        authHelper = PhoneNumberAuthHelper.getInstance(this,
            OneKeyLoginHelper.getTokenResultListener(WeakReference(this)))
        authHelper!!.reporter.setLoggerEnable(true)
        authHelper!!.setAuthSDKInfo(OneKeyLoginHelper.authSdkInfo)
        authHelper!!.accelerateLoginPage(AKCAppConfiguration.oneKeyApiOutTime(), object : PreLoginResultListener {
            override fun onTokenFailed(s: String, s1: String) {
                Log.e(TAG, "预取号失败：, $s1,$s")
                iBaseActivity.dismissPGDialog()
            }

            // A successful pre-fetch closes the progress dialog, cancels the timeout timer and
            // shows the one-key button.
            override fun onTokenSuccess(s: String) {
                Log.e(TAG, "预取号成功: $s")
                iBaseActivity.dismissPGDialog()
                timerForCheckOneKeyLogin?.dispose()
                showLoginTypeBtn(loginPresenter!!.getLoginCategory(), true)
            }
        })
    }

    override fun isCodeLoginType(): Boolean {
        // Categories 3 and 4 send an SMS code instead of a password.
        return loginPresenter!!.getLoginCategory()==3||loginPresenter!!.getLoginCategory()==4
    }
    fun isNetWorkAvailableInPhysical()=netWorkAvailableInPhysical
    fun isToAkey()=toAkey
    fun judgeIsAutoInputPwd():Boolean{
        // The toggle is hidden when a saved password was filled in, so a hidden toggle is read as
        // an automatic fill.
        return displayHideSwitch.visibility!= View.VISIBLE
    }
    fun judgeNewUIGuide():Boolean{
        // On the first run, when no version code is stored yet, the version is stored,
        // TransitionActivity opens right away and the method returns false. Every later call
        // returns true.
        val codeSpf= getSharedPreferences("version_code", Context.MODE_PRIVATE)
        if(codeSpf.getInt("code",0)==0){
            val editor=codeSpf.edit()
            editor.putInt("code",AKApplication.getAppVersionCode()).apply()
            showBackDelayed(0)
            return false
        }
        return true
    }
    fun normalOperation(){
        val mAccountManager= AccountManager.getInstance()
        // Decides what the screen does once the guide is out of the way: show the network error,
        // wait for the guide, log in automatically, or show the form.
        netWorkAvailableInPhysical = NetworkUtils.isNetWorkAvailableInPhysical()
        if (!netWorkAvailableInPhysical) {
            errorStateHint.text= resources.getString(R.string.have_not_accessiable_network)
            setCurrentMode(LaunchModeEnum.NORMAL_ERROR)
        } else {
            val hadLogin = AKApplication.isAppHadLogin()

            Log.w(TAG,"is complete $hadLogin ")
            // Short-circuiting keeps guideIds from being read unless isFirstLaunch is true.
            if (isFirstLaunch&&guideIds.isNotEmpty()) {
                // The guide's own finish calls this method again.
                Log.w(TAG,"show guide view")
                return
            }
            mAccountManager.saveLoginConfig()

            val userName = mAccountManager.username
            val password = mAccountManager.password

            val userNameEmpty = TextUtils.isEmpty(userName)
            val pwdEmpty = TextUtils.isEmpty(password)

            try {
                Log.w(TAG,"login config: "+mAccountManager.getmLoginCfg()+
                        ", server config: "+mAccountManager.getmLoginCfg().server)
            }catch (e:Exception){
                e.printStackTrace()
            }


            Log.d(TAG, "------init username is $userName**$pwdEmpty" +
                    "  ****password is ***" +
                    ",enterpriseid is " + AccountManager.getInstance().serverId +
                    ", server is "+if(AccountManager.getInstance().server!=null) {
                AccountManager.getInstance().server.enterpriseId+"**"+AccountManager.getInstance().server.userInput
            }else "null")

            // Both a username and a password mean a login is possible. A login already running
            // only sets the layout: NORMAL_LOGIN in feedback mode, AUTO_LOGIN otherwise.
            if (!userNameEmpty && !pwdEmpty) {
                Log.i(TAG, "start login automatically,userName is :$userName")
                if(XMPPConnectionManager.getInstance().isDoLogin){
                    Log.w(TAG,"is login do not login again")
                    setCurrentMode(if(mAccountManager.isFeedbackModel) LaunchModeEnum.NORMAL_LOGIN else LaunchModeEnum.AUTO_LOGIN)
                }else{
                    if(!mAccountManager.isPwdInvalid) {
                        // A valid password fills the account input, with the phone for category 1
                        // and the presenter's login key for the others. Automatic login then
                        // starts, except while feedback login is active.
                        if (loginPresenter!!.getLoginCategory() == 1) {
                            accountInput.setText(mAccountManager.phone)
                        } else {
                            accountInput.setText(loginPresenter!!.getLoginKey())
                        }
                        ViewUtils.gone(errorStateHint)
                        Log.e(TAG, "lwx start log auto by akeylauncher")
                        setCurrentMode(if(mAccountManager.isFeedbackModel) LaunchModeEnum.NORMAL_LOGIN else LaunchModeEnum.AUTO_LOGIN)
                        if (!mAccountManager.isLoginByFeedBack) {
                            loginPresenter!!.startLogin("normal_auto_login")
                        }
                    }else{
                        // An invalid password leaves the form shown with the password cleared, and
                        // the update prompt may appear.
                        Log.i(TAG,"is gass or invalid pwd")
                        setCurrentMode(LaunchModeEnum.HAS_INFO)
                        clearPwd()
                        showUpdateDialog(isAfterLoginError = false,isLimitedFromServer = false)
                    }
                }
            } else {
                //is not login,there is no key either.
                Log.i(TAG, "start splash, no user")
                // With no saved user, the form and startup background are shown, and the update
                // check result may show a prompt.
                ViewUtils.gone(errorStateHint)
                setCurrentMode(LaunchModeEnum.HAS_INFO)

                loadStartupBackground()
                showUpdateDialog(isAfterLoginError = false,isLimitedFromServer = false)
            }
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The country picker returns the chosen country dial code in "countryNumber". It is stored
        // in the account and shown in the form.
        if (resultCode == Activity.RESULT_OK && requestCode == AkeyChatUtils.REQUEST_SELECT_COUNTRY) {
            data?.let {
                val nation = data.getStringExtra("countryNumber")
                if(nation!=null){
                    Log.d("lwxcode",nation)
                    AccountManager.getInstance().setCountryCode(nation)
                    setCountryCode(nation)
                }
            }
        }
    }

    override fun onChange() {
        // Runs on network changes. The hint configuration is reloaded, and with usable storage the
        // one-key check and the login decision run again.
        AKCAppConfiguration.initHintConfig()
        Log.i(TAG,"net changed")
        if(checkSdcardPath()) {
            checkOneKeyLogin()
            normalOperation()
        }else{
            Log.w(TAG,"error sd-card")
        }


        // The update check runs only when there is a network and no update info has been loaded
        // yet, so repeated network changes do not check again.
        if (NetworkUtils.isNetWorkAvailableInPhysical() && UpdateManager.getInstance().updateBeanLiveData.value==null){
            Log.d("lyc","检查更新一次")
            updateDialog.startCheckVersion(false)
        }
    }

    /**
     * Startup order matters: crash bookkeeping, then the privacy gate, configuration, the layout,
     * the presenter, the form, the guide, and only then the navigation and login decisions.
     */
    @SuppressLint("CheckResult")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppContextProvider.getInstance().init(AKApplication.appContext)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Handle the splash screen transition.
            installSplashScreen()
        }
        val time=System.currentTimeMillis()
        val maycrash=KeyValueStore.KV().getString("maycrash_key","")
        Log.i(TAG, "maycrash:"+maycrash+",hash "+hashCode())
        // Count launches in quick succession to detect a crash loop.
        if(!maycrash.isBlank()){
            // The stored value has the form "startMillis:count".
            val local=maycrash.split(":")
            val t=local[0].toLong()
            val time_=local[1].toInt()
            // A stored time more than 3000 ms before now restarts the count at 1. Otherwise the
            // count goes up by one, so "t:4" is rewritten as "now:5".
            if(time-t>1000*3L){
                KeyValueStore.KV().putString("maycrash_key","${time}:1")
            }else{
                // Below 10 quick relaunches the count goes up. At 10 an always-crash report is
                // sent and the count restarts, so "t:10" within 3 seconds becomes "now:1".
                val continueCheck=time_<10
                Log.i(TAG,"CONTINUECHECK:$continueCheck")
                if(continueCheck){
                    KeyValueStore.KV().putString("maycrash_key","${time}:${time_+1}")
                }else{
                    AKCCheckPoint.reportException(AKCCheckPoint.AKCReportException.AKCReportExceptionAlwayscrash.value,"may always crash")
                    KeyValueStore.KV().putString("maycrash_key","${time}:1")
                }
            }

        }else{
            Log.i(TAG, "SET MAYCRASH")
            KeyValueStore.KV().putString("maycrash_key","${time}:1")
        }
        // If the app survives 3 seconds, the counter key is removed and this launch does not count
        // toward the crash loop.
        Observable.timer(3L, TimeUnit.SECONDS, Schedulers.io())
            .subscribe {
                removeMayCrashKey(it)
            }

        // Without privacy consent the activity hands over to StartActivity before registering any
        // callbacks, which is why onDestroy checks the same flag.
        if(!hasAgreedPrivacy()){
            startActivity(Intent(this, StartActivity::class.java))
            finish()
            return
        }
        OneTimeCertData.load()
        AKCAppConfiguration.initConfig()
        AKCAppConfiguration.initHintConfig()
        AKCDiscoverManager.instance.getDiscoverNodes(0).subscribeOn(Schedulers.io()).subscribe()
        iBaseActivity.requestFullScreenAndLayoutStable(true)
        AkeyChatUtils.checkTimeDiff(System.currentTimeMillis()- (AKApplication.launchTime),"from application init and launcher create start")
        mainActivityCreateTime = System.currentTimeMillis()
        CallBackManager.getInstance().registerNetChangedCallBack(this)
        setContentView(R.layout.activity_akey_launcher)
        // Non-Chinese languages put the app name on a second line under the login word.
        app_name.text= String.format("%s%s%s",getString(R.string.login),if(!FileUtil.currentLanguageIsChinese(this)){"\n"}else{""},getString(R.string.app_name))
        server_name_txt.addTextChangedListener(ServerNameTextWatcher())
        // A missing or empty "pushdata" extra becomes "" before it goes to the push handler.
        var pushData = intent.getStringExtra("pushdata")
        if (pushData==null||pushData.isEmpty()) {
            pushData = ""
        } else {
            pushData = intent.getStringExtra("pushdata")
        }

        // An intent nested under this key is forwarded to MainActivity later by
        // handleLaunchIntent.
        pendingIntent=intent.getParcelableExtra<Intent>("enter_main_activity_purpose_key")
        IntentManager.getSingleton().handleHuaWeiPushEvent(applicationContext, pushData)

        val asimMessageType = intent.getStringExtra("asim_message_type")
        val asimMessageBody = intent.getStringExtra("asim_message_body")
        AKPushManager.getInstance().handleOppoPushEvent(this, asimMessageType, asimMessageBody)
        // Runs before the presenter exists. It only uses AccountManager and may open the
        // enterprise chooser.
        dealEnterprise()
        Log.i(TAG,"intent_main :${intent},purpose:$pendingIntent,this:${hashCode()},getintent:${intent.toUri(1)}")

        val server=AccountManager.getInstance().server
        EnterpriseManager.getInstance().setmCurrentEnterpriseInfo(AccountManager.getInstance().getmEnterpriseCfg().currentEnterpriseInfo)
        Log.i(TAG,"+++++++"+AccountManager.getInstance().getmEnterpriseCfg().currentEnterpriseInfo)
        // The startup image loads only for an effective server; any configured server also gets
        // its background task.
        if(server!=null&&server.isEffective){
            loadStartupBackground()
        }
        if(server!=null) {
            doAsync(task = ServerAsyncTask(server))
        }

        // The presenter has to exist before initView, which dereferences it with !!.
        if(loginPresenter==null){
            loginPresenter= IManualLoginPresenterImpl(this, iBaseActivity)
        }
        initView()
        //show guide view
        isFirstLaunch=AKApplication.isNeedShowGuideView()
        if(isFirstLaunch) {
            setupGuidePages()
        }
        val isFeedbackLoginStatus=AKApplication.isAppHadLogin()&&AccountManager.getInstance().isLoginByFeedBack
        Log.debug(TAG,"isFeedbackLoginStatus $isFeedbackLoginStatus,had login:${AKApplication.isAppHadLogin()}")
        // A user who is already logged in normally leaves here for MainActivity, before EventBus
        // registration and the login decision. The feedback-login state stays on this screen.
        if(AKApplication.isAppHadLogin()&&navigateToMainActivity()&&!isFeedbackLoginStatus) return
        EventBusHelper.register(this)
        AkeyChatUtils.checkTimeDiff(System.currentTimeMillis()- (AKApplication.launchTime),"from application init and launcher create over")

        judgeBoxRoot()
        // In the feedback-login state nothing is started, and the screen waits for the user.
        if (isFeedbackLoginStatus) {
            //do nothing
        }else{
            normalOperation()
        }

        //日报上传
        DailyReportManager.instance.postStatistics()

        // A return-to-login request switches the presenter to category 3 and marks the return in
        // AccountManager.
        if(ActionConstants.ACTION_RETURN_LOGIN==intent.getStringExtra("purpose")){
            AccountManager.getInstance().returnToLogin=true
            loginPresenter?.selectLoginCategory(3)
        }
        if (AccountManager.getInstance().chooseLan == 0) {
            AccountManager.getInstance().setLanguage(LanguageManager.language)
        }

        initLoginTypeBtn()
        showLoginTypeBtn(loginPresenter!!.getLoginCategory(),false)
        val mAccountManager=AccountManager.getInstance()
        val s:String=if(mAccountManager.server==null) "" else mAccountManager.server.enterpriseId
        // One-key login is prepared only when the server's enterprise allows it and nobody is
        // logged in. Any exception during setup is only printed.
        if (AKCAppConfiguration.canLoginByOneKey(s) &&!AKApplication.isAppHadLogin()) {
            try {
                initOneKey()
                authHelper?.checkEnvAvailable(1)
                back.setOnClickListener(View.OnClickListener {
                   onOneLoginClick(it)
                })
                // In one-key mode without a stored key or password, the one-key page opens right
                // away behind a progress dialog, and the timer closes that dialog if no result
                // comes within the timeout.
                if(mAccountManager.isOneKeyLogin){
                    if(mAccountManager.loginKey.isNullOrEmpty()
                        ||mAccountManager.password.isNullOrEmpty()){
                        selectLoginCategory(3)
                        OneKeyLoginHelper.startOneLogin(this, authHelper)
                        iBaseActivity.showPGDialog("")

                        timerForCheckOneKeyLogin = Observable
                            .timer(
                                AKCAppConfiguration.oneKeyApiOutTime().toLong(),
                                TimeUnit.MILLISECONDS,
                                Schedulers.io()
                            )
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe {
                                dismissProgressOnTick(it)
                            }
                    }else{
                        Log.i(TAG,"autoLogin,drop one key")
                    }

                }

                else{
                    // Otherwise the type buttons stay hidden until the timeout, when
                    // refreshLoginButtons shows them without the one-key button, unless a
                    // successful pre-fetch shows them first.
                    hideLoginTypeBtn()
                    timerForCheckOneKeyLogin = Observable
                        .timer(
                            AKCAppConfiguration.oneKeyApiOutTime().toLong(),
                            TimeUnit.MILLISECONDS,
                            Schedulers.io()
                        )
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            refreshLoginButtons(it)
                        }
                }

            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }
    override fun onDestroy() {
        // Teardown matches onCreate: only a launch that passed the privacy gate registered
        // callbacks, the presenter and the update dialog.
        authHelper = null
        if (hasAgreedPrivacy()){
            timerForCheckOneKeyLogin?.dispose()
            EventBus.getDefault().unregister(this)
            super.onDestroy()
            CallBackManager.getInstance().unregisterNetChangedCallBack(this)
            loginPresenter!!.destroy()
            if(updateDialog!=null){
                updateDialog.dismissAll()
            }

        }else{
            super.onDestroy()
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun  onEventMainThread(event: BusEvent) {
        handleLoadLocalDataSuccess(event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back exits the whole app through exitApp instead of only closing this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.i("TAG", "key code back")
            exitApp()
            return true

        }

        return super.onKeyDown(keyCode, event)
    }

    override fun onResume() {
        // Refreshes the server logo and name, the layout, the country code, the hints and the
        // feedback entry whenever the screen returns.
        super.onResume()
        Log.i(TAG, "testlwx $needQueryWritePermission")
        if (needQueryWritePermission) {
            showPermissionRequest()
        }
        needQueryWritePermission = true
        val server = AccountManager.getInstance().server
        if (server != null) {
            Log.i(TAG, "serverInfo.enterpriseLogo " + server.enterpriseLogo)
            ImageLoader.getInstance().displayLogoImage(server.enterpriseLogo, R.drawable.ic_default_server, findViewById<CircleImageView>(R.id.server_name_img))
            // With the same server and the same shown name, the rest of the refresh is skipped,
            // including the mode, country code and feedback updates. Otherwise the name shows the
            // user's input, or the enterprise id when that input is empty.
            if (server.enterpriseId == currentServer && (findViewById<TextView>(R.id.server_name_txt).text == AccountManager.getInstance().server.userInput)) {
                return
            } else {
                findViewById<TextView>(R.id.server_name_txt).text = if (AccountManager.getInstance().server.userInput.isNullOrEmpty())
                    server.enterpriseId else AccountManager.getInstance().server.userInput
                currentServer = server.enterpriseId ?: ""
            }
        }
        // With a network and no automatic login running, the form layout is restored.
        if (netWorkAvailableInPhysical && currentMode != LaunchModeEnum.AUTO_LOGIN.name) {
            setCurrentMode(LaunchModeEnum.HAS_INFO)
        }
        if (!AccountManager.getInstance().getCountryCode().isNullOrEmpty())
            setCountryCode(AccountManager.getInstance().getCountryCode())
        findViewById<TextView>(R.id.phone_empty_hint).gone()
        findViewById<TextView>(R.id.code_wrong_hint).text = ""
        // The feedback entry appears in feedback-login mode with a stored password, and is hidden
        // whenever the server does not support feedback.
        if (AccountManager.getInstance().isLoginByFeedBack() && !AccountManager.getInstance().getPassword().isNullOrEmpty())
            findViewById<RelativeLayout>(R.id.contact_feedback).visible()
        if (!AccountManager.getInstance().supportFeedback())
            findViewById<RelativeLayout>(R.id.contact_feedback).gone()
        refreshFeedbackView()
    }

    fun onTokenFailed(s: String) {
        // Closes the one-key loading view and page. The "use another type" toast is shown at most
        // once, because the flag is cleared afterwards.
        authHelper?.hideLoginLoading()
        // The toast appears only when showOtherLoginTypeToast was set. It is then cleared, so a
        // repeated failure does not show it again.
        if (AccountManager.getInstance().showOtherLoginTypeToast) {
            iBaseActivity.showToast(getString(R.string.use_other_type))
        }
        AccountManager.getInstance().showOtherLoginTypeToast = false
        //授权页消失
        authHelper?.quitLoginPage()
        Log.i("OneKeyLogin", "error s is $s")
    }

    fun onTokenSuccess(s: String) {
        // showOtherLoginTypeToast is cleared on every token callback, whatever the code.
        AccountManager.getInstance().showOtherLoginTypeToast = false
        // The result JSON is parsed, and its code selects a branch; a parse failure is only
        // printed.
        authHelper?.hideLoginLoading()
        try {
            val tokenRet = TokenRet.fromJson(s)
            when {
                "600001" == tokenRet.code -> {
                    // "600001" is logged as a login-type event, and the progress dialog and
                    // timeout timer are closed.
                    val aliyunLog = HashMap<String, String>()
                    aliyunLog.put("e", "0")
                    aliyunLog.put("res", "0")
                    AKCCheckPoint.aliyunLog(aliyunLog, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_LOGIN_TYPE.value)
                    iBaseActivity.dismissPGDialog()
                    timerForCheckOneKeyLogin?.dispose()
                }
                "600024" == tokenRet.code -> {
                }
                "600000" == tokenRet.code -> {
                    // On "600000" the token is stored in c2, the page closes, and a category 3
                    // "one_key_login" starts. "600024" does nothing, and any other code is logged
                    // with its token.
                    AccountManager.getInstance().c2 = tokenRet.token
                    //授权页消失
                    authHelper?.quitLoginPage()
                    selectLoginCategory(3)
                    loginPresenter?.startLogin("one_key_login")
                }
                else -> {
                    val aliyunLog = HashMap<String, String>()
                    aliyunLog.put("e", "0")
                    aliyunLog.put("res", tokenRet.token.toString())
                    AKCCheckPoint.aliyunLog(aliyunLog, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_LOGIN_TYPE.value)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        Log.i("OneKeyLogin", "success")
    }

    fun putPwdWhenChangeLoginType() {
        // Fills the saved password for the typed account in password categories. The first saved
        // account of the same server that has no token and whose akey or phone equals the input is
        // used; an empty input fills nothing.
        val phoneEt = getTrimmedAccount()
        for (i in AccountManager.getInstance().accountInfos) {
            if (AccountManager.getInstance().server != null && AccountManager.getInstance().server.enterpriseId == i.ent.enterpriseId &&
                    (loginPresenter!!.getLoginCategory() == 1 ||
                            loginPresenter!!.getLoginCategory() == 2)) {
                Log.i("lwxtoken1", i.phone + " is token " + i.isToken)
                if (phoneEt.length > 0 && !i.isToken) {
                    Log.i("lwxtoken", i.phone + " is token " + i.isToken)
                    if (phoneEt == i.akey || phoneEt == i.phone) {
                        findViewById<ClearEditText>(R.id.codeInput).setText(i.pwd)
                        break
                    }
                }
            }
        }
    }

    override fun quiteFeedbackRestart() {
        // Confirming finishes this screen, clears the feedback flags and starts a new launcher.
        // Ignoring does nothing.
        iBaseActivity.showAlertDialog(getString(R.string.feedback_restart),
                getString(R.string.know),
                getString(R.string.cancel), onLogoutClick@{ _ ->
            finish()
            AccountManager.getInstance().showOtherLoginTypeToast = false
            AccountManager.getInstance().showFeedbackEntrance = false
            AccountManager.getInstance().isFeedback = false
            AccountManager.getInstance().setLoginByFeedBack(false)
            val intent = Intent(applicationContext, AKeyLauncherActivity::class.java)
            startActivity(intent)
        }, onIgnoreAlertClick@{ _ -> })
    }


    fun refreshFeedbackView() {
        // The feedback entry is shown only with a stored password, feedback support and feedback
        // login. The red dot needs an earlier login and unread messages in the operator's feedback
        // session.
        if (!AccountManager.getInstance().getPassword().isNullOrEmpty() && AccountManager.getInstance().supportFeedback() && AccountManager.getInstance().isLoginByFeedBack()) {
            findViewById<RelativeLayout>(R.id.contact_feedback).visible()
            if (AccountManager.getInstance().isLoginByFeedBack() && AKApplication.isAppHadLogin()) {
                val feedbackSession = SessionManager.getInstance().feedbackSessionMap
                val fsBean = feedbackSession[UserManager.getFeedBackWithByJid("operator")]
                if (fsBean != null && fsBean.feedbackSession != null && fsBean.unread > 0) {
                    findViewById<ImageView>(R.id.pop).visible()
                } else {
                    findViewById<ImageView>(R.id.pop).gone()
                }
            } else {
                findViewById<ImageView>(R.id.pop).gone()
            }
            return
        } else
            findViewById<RelativeLayout>(R.id.contact_feedback).gone()
    }

    override fun refreshViewWhenNetError() {
        // Shows the network error text, then switches to the error layout.
        findViewById<TextView>(R.id.errorStateHint).text = resources.getString(R.string.have_not_accessiable_network)
        setCurrentMode(LaunchModeEnum.NORMAL_ERROR)
    }

    override fun refreshViewWhenStartLogin(isAutoLogin: Boolean) {
        // True gives the AUTO_LOGIN layout and false gives NORMAL_LOGIN.
        if (isAutoLogin)
            setCurrentMode(LaunchModeEnum.AUTO_LOGIN)
        else
            setCurrentMode(LaunchModeEnum.NORMAL_LOGIN)
    }

    override fun selectLoginCategory(loginTypeIndex: Int) {
        Log.i(TAG, "selectLoginCategory $loginTypeIndex")
        // Categories 3 and 4 first get the code form, then continue as 1 and 2 for the account
        // input setup. For 3, the code field is kept and the input takes a phone number.
        var loginTypeIndex = loginTypeIndex
        if (loginTypeIndex == 1) {
            changeToPwdLogin(loginTypeIndex)
        }
        if (3 == loginTypeIndex || 4 == loginTypeIndex) {
            findViewById<RelativeLayout>(R.id.login_2_btn).visible()
            findViewById<RelativeLayout>(R.id.login_3_btn).visible()
            findViewById<RelativeLayout>(R.id.login_4_btn).gone()
            changeToCodeLogin(loginTypeIndex)
            loginTypeIndex = if (3 == loginTypeIndex) {
                1
            } else {
                2
            }
        }

        //这个是为了限制登录账号输入框的可输入内容为大小写字母和数字
        if (accountInputWatcher == null) {
            // Built once and reused, so adding it after a remove never registers it twice.
            accountInputWatcher = object : TextWatcher {

                var beforeChar = ""// change前的字符串
                var startIndex: Int = 0//change的起始位置
                var length: Int = 0 //change的长度
                var oldLength: Int = 0

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    beforeChar = s.toString()
                    startIndex = start
                    oldLength = count
                    length = after
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    if (findViewById<ClearEditText>(R.id.accountInput).isFocused)
                        showPopuWindow()
                    // Only growing text is checked. The inserted part, without "@", "_" and ".",
                    // must be letters or digits, otherwise the whole previous text comes back;
                    // typing "#" after "ab" leaves "ab", while "." is kept.
                    if (null != s && s.toString().length > beforeChar.length) {
                        var tempEditChar = s.subSequence(startIndex, startIndex + length).toString()
                        if (tempEditChar.contains("@") || tempEditChar.contains("_") || tempEditChar.contains(".")) {
                            tempEditChar = tempEditChar.replace("@", "").replace("_", "").replace(".", "")
                        }
                        //截取新加的字符，还真不一定只有一个新加的字符，比如直接把整段的文字拷贝过来也一样又可能。
                        tempEditChar.forEach { c ->
                            if (!Character.isLowerCase(c) &&
                                    !Character.isUpperCase(c) &&
                                    !Character.isDigit(c)) {
                                //输入不合法，那么就回退。
                                findViewById<ClearEditText>(R.id.accountInput).setText(beforeChar)
                                findViewById<ClearEditText>(R.id.accountInput).setSelection(
                                        findViewById<ClearEditText>(R.id.accountInput).length())
                                return
                            }
                        }
                    }
                }
            }
        }
        // Id input allows 20 characters and uses the character check. Phone input removes spaces
        // and allows 11 characters.
        if (loginTypeIndex == 2) {
            changeToPwdLogin(loginTypeIndex)
            findViewById<ClearEditText>(R.id.accountInput).filters = arrayOf<InputFilter>(InputFilter.LengthFilter(20))
            findViewById<ClearEditText>(R.id.accountInput).removeTextChangedListener(accountInputWatcher)
            findViewById<ClearEditText>(R.id.accountInput).addTextChangedListener(accountInputWatcher)
        } else {
            findViewById<ClearEditText>(R.id.accountInput).filters = arrayOf<InputFilter>(accountInputFilter, InputFilter.LengthFilter(11))
        }
        if (1 == loginTypeIndex) {
            findViewById<TextView>(R.id.count_title).text = getString(R.string.mobile_no)
            findViewById<ClearEditText>(R.id.accountInput).setHint(R.string.input_username)
            findViewById<ClearEditText>(R.id.accountInput).removeTextChangedListener(accountInputWatcher)
            // Setting the text to itself runs the new filters over the current content, so "123
            // 456" becomes "123456" and anything past 11 characters is cut.
            findViewById<ClearEditText>(R.id.accountInput).setText(findViewById<ClearEditText>(R.id.accountInput).text)
            val s = findViewById<ClearEditText>(R.id.accountInput).text.toString()
            if (s.isNotEmpty())
                // The cursor goes to the end of the text: "123" gives position 3.
                findViewById<ClearEditText>(R.id.accountInput).setSelection(
                        findViewById<ClearEditText>(R.id.accountInput).text.length)
            setCountryCodeVisible(true)
            findViewById<ClearEditText>(R.id.accountInput).inputType = InputType.TYPE_CLASS_NUMBER
        } else {
            findViewById<TextView>(R.id.count_title).text = getString(R.string.asimid)
            findViewById<ClearEditText>(R.id.accountInput).inputType = InputType.TYPE_CLASS_TEXT
            findViewById<ClearEditText>(R.id.accountInput).setEms(20)
            findViewById<ClearEditText>(R.id.accountInput).setHint(R.string.pls_input_id)
            // Removes every space from the id.
            findViewById<ClearEditText>(R.id.accountInput).setText(
                    findViewById<ClearEditText>(R.id.accountInput).text.toString().replace(" ", ""))//去除输入的所有空格
            setCountryCodeVisible(false)
        }
        // The account input is filled for the category: the stored phone for phones, and the
        // current akey or getAkey for ids.
        if (loginTypeIndex == 1)
            setAccountInputForPhone()
        else if (loginTypeIndex == 2) {
            if (currentLoginAkey == null || currentLoginAkey.isEmpty()) {
                findViewById<TextView>(R.id.accountInput)?.text = getAkey()
            } else {
                findViewById<TextView>(R.id.accountInput)?.text = currentLoginAkey
            }
        }
        putPwdWhenChangeLoginType()
        customizedUi()
    }

    override fun setCountryCode(countryCode: String) {
        // Shows the code with a plus sign, so "86" becomes "+86", and copies it into a dialog's
        // TextView stored in the tag.
        findViewById<TextView>(R.id.countryCodeTV).text = "+$countryCode"
        if (findViewById<TextView>(R.id.countryCodeTV).tag != null
                && findViewById<TextView>(R.id.countryCodeTV).tag is TextView) {
            (findViewById<TextView>(R.id.countryCodeTV).tag as TextView).text = findViewById<TextView>(R.id.countryCodeTV).text
        }
    }

    override fun setCurrentAkey(akey: String) {
        currentLoginAkey = akey
    }

    fun setAccountInputForPhone() {
        // Outside "86" a stored "00" plus code prefix is removed, so "00447700" with "44" becomes
        // "7700".
        val accountTxt = if ("86" != AccountManager.getInstance().getCountryCode()) {//国家code
            if (AccountManager.getInstance().getPhone().startsWith(
                    "00" + AccountManager.getInstance().getCountryCode())) {//添加的账号本来就存在00 86这样的格式。
                AccountManager.getInstance().getPhone().substring(("00" + AccountManager.getInstance().getCountryCode()).length)
            } else
                AccountManager.getInstance().getPhone()
        } else
            AccountManager.getInstance().getPhone()
        findViewById<ClearEditText>(R.id.accountInput).setText(accountTxt)
    }

    fun showBack() {
        // The back button appears only when the server's enterprise allows one-key login; an empty
        // id is checked when there is no server.
        if (AKCAppConfiguration.canLoginByOneKey(if (AccountManager.getInstance().server == null) ""
                else AccountManager.getInstance().server.enterpriseId))
            findViewById<ImageView>(R.id.back).visible()
    }


    /**
     * The dialog is created once and reused; only the tip text changes between calls. The
     * positive button binds this device and logs in again, the negative one refuses the binding.
     */
    override fun showBindDialog(tip:String?) {
        // The dialog is built only on the first call.
        if(bindDeviceDialog == null){
            bindDeviceDialog = AKeyDialog(this)
            bindDeviceDialog!!.setCanceledOnTouchOutside(false)
            bindDeviceDialog!!.setPositiveButton(getString(R.string.login_failed_hint_15)) {
                onBindDeviceConfirm(it)
            }
            bindDeviceDialog!!.setNegativeButton(getString(R.string.login_failed_hint_14)) {
                onBindDeviceCancel(it)
            }
        }
        bindDeviceDialog!!.setTip(tip)
        bindDeviceDialog!!.show()

    }
    fun showCodeVertifyForFeedBack() {
        // Clicking button 4 switches the form to category 3 before the dialog copies its phone and
        // country code into a read-only field.
        val fourValuesButton = findViewById<RelativeLayout>(R.id.login_4_btn)
        fourValuesButton.performClick()
        confirmDialog?.dismiss()
        confirmDialog = AKeyDialog(this)
        val feedbackCodeView = layoutInflater.inflate(R.layout.feedback_code_login, null)
        val accountInput = feedbackCodeView.findViewById<TextView>(R.id.accountInput)
        val getCodeBtn = feedbackCodeView.findViewById<TextView>(R.id.get_code_btn)
        val codeLogView = feedbackCodeView.findViewById<TextView>(R.id.codeInput)
        val country = feedbackCodeView.findViewById<TextView>(R.id.countryCodeTV)
        accountInput.text = findViewById<ClearEditText>(R.id.accountInput).text
        accountInput.isEnabled = false
        country.text = findViewById<TextView>(R.id.countryCodeTV).text
        val wrongHint = feedbackCodeView.findViewById<TextView>(R.id.wrong_hint)
        wrongHint.addTextChangedListener(WrongHintWatcher(wrongHint))
        getCodeBtn.setOnClickListener {
            if (TextUtils.isEmpty(accountInput.text.toString().replace(" ", ""))) {
                iBaseActivity.showToast(R.string.account_empty)
                return@setOnClickListener
            }
            val phone = accountInput.text.toString().replace(" ", "")
            // The request goes through the presenter. The third argument is true when c2 is empty
            // or equals the phone.
            loginPresenter!!.getVerifyCode(this,getCodeBtn, TextUtils.isEmpty(AccountManager.getInstance().c2) || AccountManager.getInstance().c2.equals(phone),phone,
                findViewById<TextView>(R.id.countryCodeTV).text.toString(),"1",wrongHint)
        }
        confirmDialog?.setContentView(feedbackCodeView)
        confirmDialog?.setPositiveButton(getString(R.string.feedback_verify)) {
            val codLog = codeLogView.text.toString().replace(" ", "")
            val phone = accountInput.text.toString().replace(" ", "")
            // Verification hands phone, country code and code to the presenter's doOneKeyLogin.
            loginPresenter!!.doOneKeyLogin(this,phone,findViewById<TextView>(R.id.countryCodeTV).text.toString(),codLog)
        }
        // Any dismissal switches back through button 2 to category 1 and clears the account input.
        confirmDialog?.setOnDismissListener {
            findViewById<RelativeLayout>(R.id.login_2_btn)!!.performClick()
            findViewById<ClearEditText>(R.id.accountInput).editText!!.setText("")
        }
        confirmDialog?.setNegativeButton(getString(R.string.cancel)) {
            confirmDialog?.dismiss()
        }
        confirmDialog?.setCanceledOnTouchOutside(false)
        confirmDialog?.show()
        val window = window
        // This sets the background of the activity's window, not the dialog's.
        window?.setBackgroundDrawableResource(android.R.color.transparent)
    }
    fun showDialog(adapter: BaseAdapter, position: Int) {
        val phone = findViewById<ClearEditText>(R.id.accountInput).text.toString().replace(" ", "")
        iBaseActivity.showAlertDialog(getString(R.string.account_delete_dialog), getString(R.string.delete), getString(R.string.cancel),{
            // The account shown in this row is removed from a copy of the manager's list, and the
            // copy is saved back. The row is then removed from the local list that feeds the popup.
            val newList = ArrayList(AccountManager.getInstance().getAccountInfos())
            // The manager list is copied, changed and saved, and only then is the local row
            // removed.
            newList.remove(accountInfos[position])
            AccountManager.getInstance().updateAccountInfos(newList)
            accountInfos.removeAt(position)
            adapter.notifyDataSetChanged()
            // Deleting the typed account when no rows remain closes the list and clears the inputs
            // after 300 ms. Otherwise the list reopens after 300 ms with the remaining rows.
            if (phone == AccountManager.getInstance().userPhone && accountInfos.isEmpty()) {
                popupWindow?.dismiss()
                Handler().postDelayed({selectHistoryAccount()}, 300)
            } else {
                findViewById<View>(R.id.popu_line)?.requestFocus()
                Handler().postDelayed({showPopuWindow()}, 300)
            }
        },{
            iBaseActivity.dismissAlertDialog()
        })
    }
    override fun showLoginResultDialog(res: String, errorCode: Int) {
        // In one-key mode every code except 62 clears c2, and every code except 62 and 1005 is
        // logged.
        if (AccountManager.getInstance().isOneKeyLogin && 62 != errorCode) {
            if (errorCode != 1005) {
                val hashMap = HashMap<String,String>()
                hashMap["e"] = "1"
                hashMap["res"] = "$errorCode"
                hashMap["tex"] = res
                AKCCheckPoint.aliyunLog(hashMap,AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_LOGIN_TYPE.value)
            }
            AccountManager.getInstance().c2 = ""
        }
        // The result code selects the response: 44 shows an inline hint, 1001 offers app settings,
        // 21 requests a new code, 1004 switches to button 3, 62 offers recovery, 1005 starts
        // sign-up, and the rest use the general dialog.
        if (44 == errorCode) {
            findViewById<TextView>(R.id.code_wrong_hint).text = res
        } else if (errorCode == 1001) {
            iBaseActivity.showAlertDialog(res,getString(R.string.go_setting),getString(R.string.cancel),{
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                val uri = Uri.fromParts("package", packageName, null)
                intent.data = uri
                startActivityForResult(intent,1111)
                iBaseActivity.dismissAlertDialog()
            },{
                iBaseActivity.dismissAlertDialog()
            })
        } else if (errorCode == 21) {
            iBaseActivity.showAlertDialog(res,getString(R.string.research),getString(R.string.cancel),{
                iBaseActivity.dismissAlertDialog()
                val phone = findViewById<ClearEditText>(R.id.accountInput).text.toString().replace(" ", "")
                loginPresenter!!.getVerifyCode(this,
                    findViewById(R.id.get_code_btn),
                    !(phone != AccountManager.getInstance().c2 || TextUtils.isEmpty(AccountManager.getInstance().c2)),phone,findViewById<TextView>(R.id.countryCodeTV).text.toString(),"1",null)
                // After the new code request, button 4 switches the form to category 3.
                findViewById<RelativeLayout>(R.id.login_4_btn)!!.performClick()
            },{iBaseActivity.dismissAlertDialog()})
        } else if (1004 == errorCode) {
            iBaseActivity.showAlertDialog(res,getString(R.string.search_again),getString(R.string.cancel),{
                iBaseActivity.dismissAlertDialog()
                findViewById<RelativeLayout>(R.id.login_3_btn)!!.performClick()
            },{
                iBaseActivity.dismissAlertDialog()
            })
        } else if (62 == errorCode) {
            if (dialog != null) {
                dialog!!.dismiss()
            }
            dialog = AKeyDialog(this)
            dialog!!.setCanceledOnTouchOutside(false)
            // Recovery only closes the dialog; cancelling stores a temporary account.
            dialog!!.setPositiveButton(getString(R.string.recover_account)) { dialog!!.dismiss() }
            dialog!!.setNegativeButton(getString(R.string.cancel)) {
                dialog!!.dismiss()
                AccountManager.getInstance().saveTemporaryAccount()
            }
            dialog!!.setTip(res)
            dialog!!.show()
        } else {
            if (errorCode == 1005) {
                val json = JSON.parseObject(res)
                val result = RequestSignUpResult()
                // check throws IllegalStateException when no phone is stored, before the sign-up
                // result is built.
                check(!TextUtils.isEmpty(AccountManager.getInstance().phone)) { "check AppConfigManager.getInstance().phone" }
                val reqId = json.getString("reqid")
                result.reqId = reqId
                val userName = json.getString("username")
                result.userName = userName
                val phone = AccountManager.getInstance().phone
                result.phone = phone
                AccountManager.getInstance().reqSignUpResult = result
                AkeyChatUtils.startInputPasswordActivity(iBaseActivity, BaseInputActivity.PURPOSE_SIGN_UP)
            } else {
                var dismiss = false
                // Codes 22 and 23 broadcast LOGIN_ACTION when confirmed, and 23 also closes the
                // verification dialog.
                if (errorCode == 23
                    || errorCode == 22){
                    dismiss = true
                }
                if (errorCode == 23) {
                    akeyDialog?.dismiss()
                }
                var buttonText: String
                // 22, 23 and 34 use the "know" label, 48 has its own label, and every other code
                // uses "ensure".
                if (errorCode == 22 || errorCode == 23 || errorCode == 34) {
                    buttonText = getString(R.string.know)
                } else {
                    if (errorCode == 48) {
                        buttonText = getString(R.string.code_login_13)
                    } else {
                        buttonText = getString(R.string.ensure)
                    }
                }
                dialog?.dismiss()
                dialog = AKeyDialog(this)
                dialog!!.setCanceledOnTouchOutside(false)
                dialog!!.setPositiveButton(buttonText) {
                    if (errorCode == 48) {
                        val oneCode = AccountManager.getInstance().oneCode
                        AccountManager.getInstance().setOneCode(oneCode)
                        dialog!!.dismiss()
                        onOneLoginClick(it)
                    } else {
                        if (dismiss) {
                            val intent = Intent()
                            intent.setAction(AccountManager.LOGIN_ACTION)
                            sendBroadcast(intent)
                        }
                        dialog!!.dismiss()
                    }
                }
                // Only 48 gets a cancel button, which clears the one-code before closing.
                if (errorCode == 48) {
                    dialog!!.setNegativeButton(getString(R.string.cancel)) {
                        AccountManager.getInstance().setOneCode(null)
                        dialog!!.dismiss()
                    }
                }
                dialog!!.setTitle(AKApplication.getAppName())
                dialog!!.setMessage(res)
                dialog!!.show()
            }
        }
    }
    override fun showLoginResultDialogHasDetailErrorInfo(e: AKLoginException, errorCode: Int) {
        // In one-key mode the error code is logged first.
        if (AccountManager.getInstance().isOneKeyLogin) {
            val hashMap = HashMap<String,String>()
            hashMap["e"] = "1"
            hashMap["res"] = "$errorCode"
            AKCCheckPoint.aliyunLog(hashMap,AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_LOGIN_TYPE.value)
        }
        // Codes 31 and 32 get an alert, 401, 5 and 24 offer a switch between code and password
        // login, and 4 gets a detailed alert.
        val isAlertCode = errorCode == 32 || errorCode == 31
        val isVipCode = errorCode == 401 || errorCode == 5 || errorCode == 24
        val isCodeHint = loginPresenter!!.getLoginCategory() == 4 || loginPresenter!!.getLoginCategory() == 3
        // An alert in a code category also stops the code countdown.
        if (isAlertCode && isCodeHint)  {
            val text = findViewById<TextView>(R.id.get_code_btn)
            resetSmsCodeButton(text)
        }
        dialog = AKeyDialog(this)
        dialog!!.setCanceledOnTouchOutside(false)
        if (isAlertCode) {
            if (TextUtils.isEmpty(e.remark)) {
                dialog!!.setTip(e.des)
            } else {
                dialog!!.setTitle(e.des)
                dialog!!.setMessage(getString(R.string.cancel_commit_reason) + ":" + e.remark)
            }
            dialog!!.setPositiveButton(getString(R.string.know)) { dialog!!.dismiss() }
        } else if (isVipCode) {
            dialog!!.setTitle(AKApplication.getAppName())
            dialog!!.setMessage(e.des)
            dialog!!.setNegativeButton(getString(R.string.cancel)) { dialog!!.dismiss() }
            dialog!!.setPositiveButton(getString(R.string.code_login_8)) {
                dialog!!.dismiss()
                // The switch goes to the opposite login form and focuses its input.
                if (isCodeLoginType()) {
                    showFragment(loginPresenter!!.getPasswordFragment())
                    findViewById<RelativeLayout>(R.id.login_1_btn)!!.performClick()
                    findViewById<ClearEditText>(R.id.outs_SwitchAccount_EdTan)!!.editText!!.requestFocus()
                } else {
                    showFragment(loginPresenter!!.getCodeLoginFragment())
                    findViewById<RelativeLayout>(R.id.login_2_btn)!!.performClick()
                    showSoftInput(findViewById<ClearEditText>(R.id.accountInput))
                    findViewById<ClearEditText>(R.id.accountInput)!!.editText!!.requestFocus()
                }
            }
        } else if (4 == errorCode) {
            dialog!!.setPositiveButton(getString(R.string.know)) { dialog!!.dismiss() }
            if (TextUtils.isEmpty(AKLoginException.getStr(e))) {
                dialog!!.setTip(e.des)
            } else {
                dialog!!.setTitle(e.des)
                dialog!!.setMessage(AKLoginException.getStr(e))
            }
        }
        // An original error code from 64 through 66, with feedback support, adds feedback buttons
        // and clears the stored password. A code of 65 qualifies.
        if (e.origErrorCode in 64..66 && AccountManager.getInstance().supportFeedback()) {
            val originPass = AccountManager.getInstance().password
            // In password categories an empty field keeps the old password.
            if (!isCodeLoginType()) {
                val codeInputStr = findViewById<ClearEditText>(R.id.codeInput)!!.text
                if (codeInputStr == null || codeInputStr.isEmpty()) {
                    findViewById<ClearEditText>(R.id.codeInput)!!.setText(originPass)
                }
            }
            AccountManager.getInstance().password = null
            AccountManager.getInstance().clearPwdInSharedPref()
            Log.i(TAG,"clear pwd")
            dialog!!.setNegativeButton(getString(R.string.feedback_know)) { dialog!!.dismiss() }
            dialog!!.setPositiveButton(getString(R.string.feedback_contact)) {
                if (AccountManager.getInstance().c2 != null && getString(R.string.common_ios_code) == e.des) {
                    findViewById<ClearEditText>(R.id.codeInput)!!.setText(AccountManager.getInstance().c2)
                    AccountManager.getInstance().c2 = null
                }
                if (!TextUtils.isEmpty(originPass)) {
                    findViewById<ClearEditText>(R.id.codeInput)!!.setText(originPass)
                }
                showCodeVertifyForFeedBack()
                dialog!!.dismiss()
            }
        }
        dialog!!.show()
    }
    fun showLoginTypeBtn(loginType: Int, show: Boolean) {
        // Button 1 follows the show flag. Of the others, the button for the current category is
        // hidden: category 2 hides 3, 1 hides 2, 3 hides 4, and 4 hides none.
        if (show) {
            ViewUtils.visible(findViewById<RelativeLayout>(R.id.login_1_btn))
        } else {
            ViewUtils.gone(findViewById<RelativeLayout>(R.id.login_1_btn))
        }
        ViewUtils.visible(findViewById<RelativeLayout>(R.id.login_2_btn))
        ViewUtils.visible(findViewById<RelativeLayout>(R.id.login_3_btn))
        ViewUtils.visible(findViewById<RelativeLayout>(R.id.login_4_btn))
        when(loginType){
            2 -> {
                ViewUtils.gone(findViewById<RelativeLayout>(R.id.login_3_btn))
            }
            1 -> {
                ViewUtils.gone(findViewById<RelativeLayout>(R.id.login_2_btn))
            }
            3 -> {
                ViewUtils.gone(findViewById<RelativeLayout>(R.id.login_4_btn))
            }
        }
        customizedUi()
    }

    fun showNormalLogin() {
        // NORMAL_LOGIN locks the form, closes the keyboard and shows the loading dialog.
        disableLoginView()
        iBaseActivity.closeInput()
        displayLoginAnimation(false)
    }
    fun showPopuWindow() {
        // No server id means no dropdown.
        val inputNumber = findViewById<ClearEditText>(R.id.accountInput)!!.text?.toString() ?: ""
        val serverId = AccountManager.getInstance().getServerId()
        if (serverId == null || serverId.length == 0) {
            return
        }
        if (popupWindow != null) {
            popupWindow!!.dismiss()
        }
        // The list is rebuilt from the manager's accounts for the current server. Phone categories
        // keep phone accounts and the others keep id accounts, and the entry must start with the
        // typed text, so "138" keeps "13800".
        accountInfos!!.clear()
        for (accountInfo in AccountManager.getInstance().accountInfos) {
            if (AccountManager.getInstance().server != null
                && AccountManager.getInstance().server
                    .enterpriseId == accountInfo.ent.enterpriseId
            ) {
                val isPhoneInput = loginPresenter!!.getLoginCategory() == 1 || loginPresenter!!.getLoginCategory() == 3
                if (isPhoneInput) {
                    if (accountInfo.isUserPhone) {
                        // strip the "00" + country code prefix from foreign numbers
                        if (!TextUtils.isEmpty(accountInfo.countryCode) && accountInfo.countryCode != "86"
                            && accountInfo.getPhone().startsWith("00" + accountInfo.countryCode)) {
                            accountInfo.phone = accountInfo.getPhone().substring(("00" + accountInfo.countryCode).length)
                        }
                        if (accountInfo.getPhone().startsWith(inputNumber)) {
                            accountInfos!!.add(accountInfo)
                        }
                    }
                } else {
                    if (!accountInfo.isUserPhone) {
                        if (accountInfo.getPhone().startsWith(inputNumber)) {
                            accountInfos!!.add(accountInfo)
                        }
                    }
                }
            }
        }
        // With no match the old dropdown stays closed and nothing new is shown.
        if (accountInfos!!.size == 0) {
            return
        }
        val linearLayout = LinearLayout(this)
        val contentView = View.inflate(this, R.layout.popu_account,linearLayout)
        accountListAdapter = AccountListAdapter(accountInfos, this)
        val accountList = contentView.findViewById<View>(R.id.account_list) as ListView
        accountList!!.setAdapter(accountListAdapter)
        accountList!!.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            findViewById<ClearEditText>(R.id.accountInput)!!.setText(accountInfos!![position].phone)
            findViewById<ClearEditText>(R.id.codeInput).requestFocus()
            popupWindow!!.dismiss()
        }
        // fixed height once the list holds more than five accounts
        var popupHeight = ViewGroup.LayoutParams.WRAP_CONTENT
        // More than five rows give a fixed height of 900 pixels; otherwise the list wraps. The
        // width is 274 dp.
        if (accountInfos!!.size > 5) {
            popupHeight = 900
        }
        popupWindow = PopupWindow(contentView, ViewUtils.dp2px(274f, this), popupHeight)
        popupWindow!!.isTouchable = true
        popupWindow!!.setBackgroundDrawable(ColorDrawable(Color.WHITE))
        popupWindow!!.elevation = 20f.toFloat()
        // Records when the popup closed in createTime.
        popupWindow!!.setOnDismissListener { createTime = System.currentTimeMillis() }
        // A failure to anchor the dropdown is only logged, so typing continues.
        try {
            popupWindow!!.showAsDropDown(findViewById<LinearLayout>(R.id.popu_line), 0, 0, Gravity.END)
        } catch (e: Throwable) {
            e.printStackTrace()
            Log.e(TAG,"showAsDropDown failed is " + e.message)
        }
        popupWindow!!.animationStyle = 0
    }

    fun showPrivacyPopupwindow(){
        // Closes the keyboard and shows the hint under the checkbox, shifted 46 dp left. It closes
        // 2 seconds later through a background sleep.
        iBaseActivity.closeInput()
        val modeView = View.inflate(this@AKeyLauncherActivity, R.layout.popuwindow_privacy_layout, RelativeLayout(this@AKeyLauncherActivity))

        if (passwordPopup==null){
             passwordPopup = PopupWindow(modeView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                isTouchable = true
                this.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
        }
        passwordPopup?.showAsDropDown(findViewById<CheckBox>(R.id.check_privacy),-ViewUtils.dp2px(46F,this),0, Gravity.START)

        doAsync {
            //uiThread runs on UI thread, if the receiver is still valid
            Thread.sleep(2000)
            uiThread {
                passwordPopup?.dismiss()
            }
        }
    }

    fun showRestore(){
        // The restore files are searched off the main thread. With none, nothing changes.
        doAsync {
            val files = FileUtil.searchRestoreFile()
            if (files.size == 0) return@doAsync
            this@AKeyLauncherActivity.runOnUiThread {
                ViewUtils.visible(findViewById<TextView>(R.id.restoreBtn))
                val dialog = Dialog(this@AKeyLauncherActivity)
                val view: View = this@AKeyLauncherActivity.layoutInflater.inflate(R.layout.restore_layout, null)
                val list = view.findViewById(R.id.list) as RecyclerView
                val listData = ArrayList<AccountInfo>()
                val fileIndexes = ArrayList<Int>()
                var fileIndex = -1
                // A file that fails to parse is skipped. fileIndexes maps each row to its file, so
                // with file 1 broken the rows map to files 0 and 2.
                files.forEach {
                    fileIndex++

                    try {
                        val info = AccountInfo()
                        info.phone = it.getString("25924daa3e3520b2d5fd84f72ff05fbb")
                        info.serverId = Server.loads(it.getString("c3efa684ec28a6ccfc9ca0a1f855c479")).enterpriseId
                        val type = it.getIntValue("4eef1db24e30556f9efc3673b4535ba8")
                        info.isUserPhone = type == 3 || type == 1
                        listData.add(info)
                        fileIndexes.add(fileIndex)

                    }catch (e:Throwable){
                        e.printStackTrace()
                    }
                }
                val mAdapter = RestoreAccountAdapter(this@AKeyLauncherActivity, listData)
                list.adapter = mAdapter
                list.layoutManager = LinearLayoutManager(this@AKeyLauncherActivity)
                list.addItemDecoration(DividerItemDecoration(this@AKeyLauncherActivity, DividerItemDecoration.VERTICAL))
                mAdapter.setListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        // The chosen file is restored and the launcher restarts.
                        AccountManager.getInstance().newRestoreChoosedDate(files[fileIndexes[v?.tag as Int]])
                        this@AKeyLauncherActivity.finish()
                        this@AKeyLauncherActivity.startActivity(Intent(this@AKeyLauncherActivity,AKeyLauncherActivity::class.java))
                        this@AKeyLauncherActivity.finish()
                    }
                })
                val cancel = view.findViewById<LinearLayout>(R.id.cancel)
                cancel.setOnClickListener{
                    dialog.dismiss()
                }
                var params = list.layoutParams as LinearLayout.LayoutParams
                // More than 7 rows cap the list height at 400 dp.
                if (listData.size>7)
                    params.height = DensityUtils.dipToPx(this@AKeyLauncherActivity,400F)
                else
                    params.height = LinearLayout.LayoutParams.WRAP_CONTENT
                list.layoutParams =params
                dialog.setContentView(view)
                dialog.setCanceledOnTouchOutside(false)
                val window = dialog.window
                val lp = window?.attributes
                lp?.windowAnimations = R.style.AnimBottom
                //使控件不被顶出屏幕
                view.fitsSystemWindows = true
                dialog.setContentView(view)
                dialog.window?.setBackgroundDrawable( ColorDrawable(0))
                dialog.window?.decorView?.setPadding( 0, 0, 0, 0);
                window?.setGravity(Gravity.BOTTOM)
                dialog.window?.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                dialog.show()
            }
        }
    }



    override fun showToast(t: String) {
        // Despite its name, this shows a reused dialog with a "know" button instead of a toast.
        if (alertDialog == null) {
            alertDialog = AKeyDialog(this)
            alertDialog?.setCanceledOnTouchOutside(false)
            alertDialog?.setPositiveButton(getString(R.string.know)) {
                dismissDialog(it)
            }
        }
        alertDialog?.setTip(t)
        alertDialog?.show()
    }
    override fun showUpgradeHintDialog(res: String) {
        //nothing to do
    }

    override fun showUpdateDialog(isAfterLoginError: Boolean, isLimitedFromServer: Boolean) {
        Log.d("tmk", "is after login error: $isAfterLoginError, isManualLogin:$isLoginStarted, isLimitedFromServer:$isLimitedFromServer")
        // Returns only after a manual login error that the server did not limit. Otherwise the
        // flag is cleared.
        if (isAfterLoginError && isLoginStarted && !isLimitedFromServer) return
        isLoginStarted = false
        // A server limit allows the automatic prompt again.
        if (isLimitedFromServer)
            UpdateManager.getInstance().setHasShownAuto(false)
        // Old observers are removed first, so repeated calls leave only one observer.
        UpdateManager.getInstance().updateBeanLiveData.removeObservers(this)
        UpdateManager.getInstance().updateBeanLiveData.observe(this, Observer {
            showUpdateDialog2(it)
        })

    }

    override fun showVerifyDialog(target: String?, isPhone: Boolean, masterName: String) {
        // The isPhone flag becomes the error flag, and masterName becomes the hint text.
        val isFeedBack = (target != null && target == "feedback")
        showVerifyCodeDialog(isPhone,masterName,isFeedBack)
    }


    /**
     * Shows the server-offline alert with the enterprise id.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: BoxOffLineException) {
        iBaseActivity.showAlertDialog(getString(
                R.string.boxtalk_off_line,
                AccountManager.getInstance().server.enterpriseId
        )) {

            onCloseAlertClick(it)
        }

    }
    override fun setCurrentMode(currentMode:LaunchModeEnum) {
        // The name is stored before the switch, including for unknown modes.
        Log.d(TAG, "mode is ${currentMode.name}")
        this.currentMode = currentMode.name
        Log.d(TAG, "rpb set mode is ${currentMode.name}")
        when (currentMode) {
            LaunchModeEnum.AUTO_LOGIN -> showLauncherView()
            LaunchModeEnum.HAS_INFO -> showLoginLayout()
            LaunchModeEnum.NORMAL_LOGIN -> showNormalLogin()
            LaunchModeEnum.NORMAL_ERROR -> showErrorState()
            else -> {
                Log.e(
                        TAG,
                        "the current launch Mode not exits! currentMode $currentMode"
                )
                return
            }
        }
    }
    /**
     * Always false.
     */
    override fun isLoginSuccessViewVisible(): Boolean {
        return false
    }

    /**
     * Has no body here. It is called after every change to the login-type buttons.
     */
    fun customizedUi() {}

    fun judgeBoxRoot() {}

    fun showPermissionRequest() {}

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: BoxOtherException) {
        iBaseActivity.showAlertDialog(event.error) { onCancelAlertClick(it) }
    }

    /**
     * Unlocks the form, shows it, hides loading and refreshes feedback.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: RefreshLoginViewEvent) {
        enableLoginView()
        displayLoginView()
        hideLoginAnimation()
        refreshFeedbackView()
    }

    /**
     * Reloads the login background and runs the login decision again when there is a payload.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: EnterpriseIpChangedEvent) {
        loadLoginBackground()
        if(event.payload != null) {
            normalOperation()
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: LoginInputEvent) {
        // An empty input stores the enterprise id as the user's input. The inputs are cleared.
        val input = if (event.input.isEmpty()) AccountManager.getInstance().server.enterpriseId else event.input
        AccountManager.getInstance().server.userInput = input
        findViewById<ClearEditText>(R.id.accountInput).setText("")
        findViewById<ClearEditText>(R.id.codeInput).setText("")
        // With the back button visible, category 3 is selected, and one-key login starts when
        // allowed, creating the helper if needed.
        if (findViewById<ImageView>(R.id.back).isVisible) {
            selectLoginCategory(3)
            if (AKCAppConfiguration.canLoginByOneKey(AccountManager.getInstance().server?.enterpriseId ?: "")) {
                try {
                    if (authHelper == null)
                        initOneKey()
                    OneKeyLoginHelper.startOneLogin(this, authHelper)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        showUpdateDialog(false,false)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: LoginRequest) {
        // Only "auto_login_after_sign_up" logs in: password form, category 1, "normal_auto_login",
        // and a log entry by login path.
        if (event.loginType == "auto_login_after_sign_up") {
            Log.d(TAG, "auto login register")
            setCurrentMode(LaunchModeEnum.AUTO_LOGIN)
            changeToPwdLogin(1)
            findViewById<ClearEditText>(R.id.codeInput).setText("")
            loginPresenter?.selectLoginCategory(1)
            AccountManager.getInstance().loginCategory = 1
            loginPresenter?.startLogin("normal_auto_login")
            if (AccountManager.getInstance().isOneKeyLogin()) {
                val mm = HashMap<String, String>()
                mm["e"] = "2"
                mm["res"] = "0"
                AKCCheckPoint.aliyunLog(mm, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_LOGIN_TYPE.value)
            } else {
                val mm = HashMap<String, String>()
                mm["e"] = "4"
                mm["res"] = "0"
                AKCCheckPoint.aliyunLog(mm, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_LOGIN_TYPE.value)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: LoginEvent) {
        // Passes the event to the presenter.
        loginPresenter?.handleLoginResult(event)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: LaunchIntentEvent) {
        // Keeps an intent addressed to this class for later forwarding.
        if (event.targetClass == AKeyLauncherActivity::class.java) pendingIntent = event.intent
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ClearPwdEvent) {
        // Clears the typed password.
        clearPwd()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(boxFailedEvent: FindBoxFailedEvent) {
        // Type 1 gives the offline text. "unUse" opens the activation screen and stops; other
        // errors use their own text and restart ZeroTier when not logged in.
        val errorMessage: String =
                if (boxFailedEvent.type == 1) getString(
                        R.string.boxtalk_off_line,
                        AccountManager.getInstance().serverId
                )
                else {
                    if ("unUse" == boxFailedEvent.error) {
                        val intent = Intent(this, BoxTalkActivitedActivity::class.java)
                        startActivity(intent)
                        return
                    } else {
                        val errorMessage = boxFailedEvent.error
                        if (!AKApplication.isAppHadLogin()) {
                            Log.d(TAG, "maybe zhe zt has something wrong,so restart")
                            ZeroTier.restart()
                        }
                        errorMessage
                    }
                }
        // Restores the form before showing the alert.
        hideLoginAnimation()
        displayLoginView()
        enableLoginView()
        iBaseActivity.showAlertDialog(errorMessage)
        { onRetryAlertClick(it)}
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(enterpriseChooseActivity: CloseChooseEnterpriseEvent) {
        // Switches back to category 3.
        selectLoginCategory(3)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ScanServerEvent) {
        // Opens the chooser only when the back button is visible.
        if (findViewById<ImageView>(R.id.back).isVisible) {
            val intent = Intent(this, NewChooseEnterpriseActivity::class.java)
            intent.putExtra("purpose", "scan_server")
            intent.putExtra("must_search", "must_search")
            startActivity(intent)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ReturnToHasInfoEvent) {
        // Closes the feedback dialog and shows the form.
        confirmDialog?.dismiss()
        setCurrentMode(LaunchModeEnum.HAS_INFO)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ChangeSupportFeedbackEvent) {
        Log.i(TAG, "ChangeSupportFeedbackEvent")
        // Hides the feedback entry when the server drops support.
        if (AccountManager.getInstance().server != null && !AccountManager.getInstance().supportFeedback()) {
            refreshFeedbackView()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: FeedbackMessageEvent) {
        Log.i(TAG, "ReceiveFeedbackMsgEvent")
        // Refreshes the feedback entry and its unread dot.
        refreshFeedbackView()
    }
}
