package ak.im.ui.activity

import ak.application.AKApplication
import ak.im.BuildConfig
import ak.im.module.AccountInfo
import ak.im.modules.launch.LaunchModeEnum
import ak.im.sdk.manager.AccountManager
import ak.im.sdk.manager.XMPPConnectionManager
import ak.im.ui.view.AKeyPopupView
import ak.im.ui.view.AccountListAdapter
import ak.im.ui.view.AkeyRelativeRootLayout
import ak.im.ui.view.ClearEditText
import ak.im.ui.view.UpdateDialog
import ak.im.utils.AkeyChatUtils
import ak.im.utils.EventBusHelper
import ak.im.utils.Log
import ak.im.utils.StringUtils
import ak.view.AKeyDialog
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Handler
import android.os.Message
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import app.AppContextProvider
import app.IdRes
import app.StringRes
import callback.ActivityCallback
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import crypto.Md5Util
import events.BusEvent
import events.LoginRequest
import events.ToastEventFactory
import host.BaseActivityHost
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.disposables.Disposable
import model.LoginEvent
import presenter.LoginPresenter
import views.ViewUtils

@SuppressLint("HandlerLeak")
class AKeyLauncherActivity : OldActivity(), ActivityCallback, BaseActivityHost {

    companion object {
        private const val TAG = "AKeyLauncherActivity"
        /**
         * Held in the companion object, so it is shared by every instance within the process.
         */
        var mainActivityCreateTime: Long = 0
    }

    private var textWatcher: TextWatcher? = null
    private var loginTypeIndex: Int = 0
    private var beepHidden: Boolean = false
    private var isFirstLaunch: Boolean = false
    private var launchView: View? = null
    private var netWorkAvailableInPhysical: Boolean = false
    private var loginDisposable: Disposable? = null
    private var akeyDialog: AKeyDialog? = null
    private var createTime: Long = 0
    private var popupWindow: PopupWindow? = null
    private var accountListAdapter: AccountListAdapter? = null
    private var optionPopupWindow: PopupWindow? = null
    private var dialog: AKeyDialog? = null
    private var launchIntent: Intent? = null
    private var loginPresenter: LoginPresenter? = null
    internal var tipDialog: AKeyDialog? = null
    private var bindDeviceDialog: AKeyDialog? = null
    private var confirmDialog: AKeyDialog? = null
    private var backgroundLoaded: Boolean = false
    private var guideLayout: AkeyRelativeRootLayout? = null
    private var guideAdapter: AKeyPopupView? = null
    private var bottomIndicator: TextView? = null
    private var inputTextWatcher: TextWatcher? = null
    private var isLoginStarted: Boolean = false
    private var phoneNumberAuthHelper: PhoneNumberAuthHelper? = null
    private var countdownDisposable: Disposable? = null
    private var hideLogoOnLoading: Boolean = false
    private var dialog2: Dialog? = null
    private var toAkey: Boolean = false
    /**
     * Built on first use rather than at construction.
     */
    private val updateDialog: UpdateDialog by lazy { UpdateDialog(getIBaseActivity()) }
    private var guideIds: IntArray = BuildConfig.GUIDE_RES_ID
    private var isFirstRun = true
    private var currentMode = ""
    private var logoRotation: Float = 180f

    private val inputFilter = InputFilter { source, start, end, dest, dstart, dend ->
        trimInputFilter2(source, start, end, dest, dstart, dend)
    }

    /**
     * The whole inserted text is returned with its spaces removed. For example, pasting "138 0000"
     * inserts "1380000".
     */
    private val accountInputFilter = InputFilter { source, _, _, _, _, _ ->
        source.toString().replace(" ", "")
    }

    private var codeCountdown: Int = 10
    private var lastPhone = ""
    private var currentServer = ""
    private val accountInfos = ArrayList<AccountInfo>()

    /**
     * With no detection result the observable completes without emitting, so no LoginEvent reaches
     * downstream.
     */
    private fun getEnvironmentDetectObservable(value: String): ObservableSource<LoginEvent> {
        val environmentDetectResult = AkeyChatUtils.getEnvironmentDetectResult(applicationContext)
        return if (environmentDetectResult == null) {
            Log.w(TAG, "nothing detected")
            Observable.empty<LoginEvent>()
        } else {
            Observable.just(environmentDetectResult)
        }
    }

    private fun switchLoginCategory(loginCategory: Int) {
        loginPresenter!!.selectLoginCategory(loginCategory)
        // Moves the cursor to the end of the account text after the category changes.
        findViewById<ClearEditText>(IdRes.accountInput).setSelection(findViewById<ClearEditText>(IdRes.accountInput).text.length)
    }

    private fun onAlertDialogDismiss(view: View) {
        getIBaseActivity().dismissAlertDialog()
    }

    /**
     * hideLogoOnLoading is checked after the logo is made visible, so when it is set the logo
     * stays hidden.
     */
    private fun showLauncherView() {
        ViewUtils.gone(findViewById<LinearLayout>(IdRes.beep_choose_server_layout))
        ViewUtils.gone(findViewById<TextView>(IdRes.beep_set_btn))
        ViewUtils.gone(findViewById<TextView>(IdRes.app_name))
        ViewUtils.visible(findViewById<ImageView>(IdRes.launcherBG))
        ViewUtils.visible(findViewById<View>(IdRes.logoLayout))
        ViewUtils.visible(findViewById<TextView>(IdRes.sloganTV))
        if (hideLogoOnLoading) {
            hideLogo()
        }
        ViewUtils.gone(findViewById<View>(IdRes.loginLayout))
        ViewUtils.gone(findViewById<TextView>(IdRes.errorStateHint))
        ViewUtils.gone(findViewById<LinearLayout>(IdRes.login_type_layout))
        displayLoginAnimation(true)
    }

    /**
     * Auto-login is sent only when a stored username and password both exist, no login is already
     * running, and the account is not online. In any other case it falls back to one-key or manual
     * login, depending on isOneKeyLogin.
     */
    private fun loginAfterBindDevice() {
        val username = AccountManager.getInstance().username
        val password = AccountManager.getInstance().password
        val empty = TextUtils.isEmpty(username)
        val empty1 = TextUtils.isEmpty(password)
        if (!empty && !empty1 && !XMPPConnectionManager.getInstance().isDoLogin() && !AccountManager.getInstance().isOnline) {
            Log.d(TAG, "autologin after bind device")
            EventBusHelper.sendEvent(LoginRequest("normal_auto_login"))
        } else {
            Log.d(TAG, "manual login after bind device")
            if (AccountManager.getInstance().isOneKeyLogin) {
                this.loginPresenter?.startLogin("one_key_login")
            } else {
                login()
            }
        }
    }

    /**
     * The login type is set before logging in, so the login that follows runs as a trusted-device
     * binding.
     */
    private fun onBindDeviceConfirm(v: View) {
        XMPPConnectionManager.setmLoginType("BindMainTrustDevice")
        loginAfterBindDevice()
        bindDeviceDialog!!.dismiss()
    }

    /**
     * The presenter is told the binding was refused, and the pending bind info is cleared so it is
     * not applied to a later login.
     */
    private fun onBindDeviceCancel(v: View) {
        bindDeviceDialog!!.dismiss()
        loginPresenter!!.handleLoginResult(LoginEvent(13, ""))
        AccountManager.getInstance().bindDeviceInfo = ""
    }

    private fun exitApp() {
        (application as AKApplication).doPreparedWorkBeforeExit(2, null)
        finish()
        AppContextProvider.sendStopService(false, false, true)
    }

    /**
     * An empty phone does nothing. Otherwise the phone is copied into the main account input, and
     * the dialog's own button and hint are stored as tags on the main screen's views. performClick
     * then runs the normal get-code handler for them.
     */
    private fun requestCodeFromDialog(phoneView: TextView, codeButtonTag: TextView, hintTag: TextView, v: View) {
        val text = phoneView.text
        if (text == null || text.isEmpty()) {
            return
        }
        val codeButton = findViewById<TextView>(IdRes.get_code_btn)
        resetSmsCodeButton(codeButton)
        findViewById<ClearEditText>(IdRes.accountInput).setText(phoneView.text)
        findViewById<TextView>(IdRes.get_code_btn).tag = codeButtonTag
        findViewById<TextView>(IdRes.code_wrong_hint).tag = hintTag
        findViewById<TextView>(IdRes.get_code_btn).performClick()
    }

    /**
     * Both the code and the phone must be non-empty. The code is copied into the main input and
     * login runs with isResendMsg set.
     */
    private fun loginWithDialogCode(codeView: TextView, phoneView: TextView, v: View) {
        val text = codeView.text
        if (!(text == null || text.isEmpty())) {
            val text1 = phoneView.text
            if (!(text1 == null || text1.isEmpty())) {
                findViewById<ClearEditText>(IdRes.codeInput).setText(codeView.text)
                login(true)
            }
        }
    }

    // Account input with surrounding control characters trimmed and inner spaces removed.
    private fun getTrimmedAccount(): String {
        return findViewById<ClearEditText>(IdRes.accountInput).text.toString()
                .trim { it <= ' ' }
                .replace(" ", "")
    }

    /**
     * Drops the dialog views that requestCodeFromDialog stored as tags, so later clicks on the
     * main screen no longer reach the closed dialog.
     */
    private fun onCodeDialogDismiss(dialogInterface: DialogInterface) {
        findViewById<TextView>(IdRes.get_code_btn).tag = null
        findViewById<TextView>(IdRes.countryCodeTV).tag = null
        findViewById<TextView>(IdRes.code_wrong_hint).tag = null
    }

    /**
     * showBack runs at once, while TransitionActivity is started only after delay milliseconds.
     * The Handler uses the calling thread's Looper. Returning false lets the message also reach
     * handleMessage.
     */
    private fun showBackDelayed(delay: Long) {
        showBack()
        Handler(Handler.Callback(fun(msg: Message): Boolean {
            startActivity(Intent(this, TransitionActivity::class.java))
            return false
        })).sendEmptyMessageDelayed(0, delay)
    }

    private fun onTipDialogDismiss(v: View) {
        dialog?.dismiss()
    }

    /**
     * position is used as an index into both AccountManager's list and accountInfos, so the two
     * lists are expected to hold the same accounts in the same order. The inputs are cleared only
     * when the deleted account is the one whose phone is currently shown. Deleting the last entry
     * closes the popup instead of refreshing an empty list.
     */
    private fun onDeleteAccountConfirm(position: Int, phone: String, adapter: BaseAdapter, v: View) {
        AccountManager.getInstance().deleteAccount(AccountManager.getInstance().accountInfos[position] as AccountInfo)
        if (accountInfos[position].phone == phone) {
            findViewById<ClearEditText>(IdRes.accountInput).setText("")
            findViewById<ClearEditText>(IdRes.codeInput).setText("")
        }
        if (accountInfos.size > position) {
            accountInfos.removeAt(position)
        }
        if (accountInfos.size == 0) {
            popupWindow?.dismiss()
        } else {
            adapter.notifyDataSetChanged()
        }
        getIBaseActivity().dismissAlertDialog()
    }

    /**
     * A null server leaves the launcher as it is. Manual login always goes straight to the main
     * screen; other login types wait for a tap on the background when isAutoSwitchUI is off.
     */
    private fun handleLoadLocalDataSuccess(event: BusEvent) {
        Log.i(TAG, "handle load local data success")
        val server = AccountManager.getInstance().server
        if (server != null) {
            // Without automatic UI switching the user has to tap the background to continue.
            if (!server.isAutoSwitchUI) {
                if (loginPresenter!!.loginType != "manual_login") {
                    hideLoginAnimation()
                    Log.w(TAG, "you need switch ui manually")
                    findViewById<ImageView>(IdRes.launcherBG).setOnClickListener { navigateToMainActivity() }
                    return
                }
            }
            navigateToMainActivity()
        }
    }

    private fun onDeleteAccountCancel(v: View) {
        getIBaseActivity().dismissAlertDialog()
    }

    private fun showErrorState() {
        ViewUtils.visible(findViewById<TextView>(IdRes.errorStateHint))
        showSlogan()
        ViewUtils.gone(findViewById<View>(IdRes.loginLayout))
        ViewUtils.gone(findViewById<LinearLayout>(IdRes.login_type_layout))
        showLogo()
        ViewUtils.visible(findViewById<ImageView>(IdRes.launcherBG))
        ViewUtils.gone(findViewById<LinearLayout>(IdRes.beep_choose_server_layout))
        ViewUtils.gone(findViewById<View>(IdRes.logoLayout))
        ViewUtils.gone(findViewById<TextView>(IdRes.beep_set_btn))
        ViewUtils.gone(findViewById<TextView>(IdRes.app_name))
    }

    /**
     * Steps run in this order. Input is checked first, then the password. A missing password shows
     * a toast and resets the login type to "default". isLoginStarted is set only once both checks
     * pass. For code login, only the MD5 of the entered code is handed to AccountManager.
     */
    private fun login(isResendMsg: Boolean = false) {
        if (!checkLoginInput()) {
            return
        }
        val pwd: CharSequence? = getPassword()
        if (pwd.isNullOrEmpty()) {
            EventBusHelper.sendEvent(ToastEventFactory.newToastEvent(StringUtils.getStrByResId(StringRes.passwd_not_null)))
            XMPPConnectionManager.setmLoginType("default")
            return
        }
        this.isLoginStarted = true
        AccountManager.getInstance().isAutoInputPwd = this.judgeIsAutoInputPwd()
        if (isCodeLoginType()) {
            AccountManager.getInstance().setLoginCode(Md5Util.MD5Encode(findViewById<ClearEditText>(IdRes.codeInput).text.toString()))
        }
        AccountManager.getInstance().setGetLoginCodeTimes(-1)
        this.loginPresenter?.startLogin("manual_login", 0, isResendMsg)
    }

    private fun showSdcardError() {
        findViewById<TextView>(IdRes.errorStateHint).text = resources.getString(StringRes.have_not_accessiable_sdcard)
        setCurrentMode(LaunchModeEnum.NORMAL_ERROR)
    }

    /**
     * The server chooser is shown and then hidden again when beepHidden is set, so beepHidden
     * decides the final state.
     */
    private fun showLoginLayout() {
        loadLoginBackground()
        ViewUtils.gone(findViewById<View>(IdRes.logoLayout))
        ViewUtils.gone(findViewById<TextView>(IdRes.sloganTV))
        ViewUtils.visible(findViewById<View>(IdRes.loginLayout))
        ViewUtils.visible(findViewById<LinearLayout>(IdRes.login_type_layout))
        Log.i(TAG, "server isSupportRegisterUser:" + AccountManager.isSupportRegisterUser())
        ViewUtils.visible(findViewById<LinearLayout>(IdRes.beep_choose_server_layout))
        ViewUtils.visible(findViewById<TextView>(IdRes.beep_set_btn))
        ViewUtils.visible(findViewById<TextView>(IdRes.app_name))
        ViewUtils.gone(findViewById<LinearLayout>(IdRes.newServerSelectLayout))
        if (beepHidden) {
            ViewUtils.gone(findViewById<LinearLayout>(IdRes.beep_choose_server_layout))
        }
    }

    private fun gotoRegister(phone: String) {
        startActivity(Intent(this, BoxTalkRegisterActivity::class.java).apply {
            putExtra("purpose", "for_sign_up")
            putExtra("register_phone", phone)
        })
    }

    private fun onGotoPhoneSetting(v: View) {
        AkeyChatUtils.gotoPhoneSetting()
        getIBaseActivity().dismissAlertDialog()
    }

    private fun hideLogo() {
        ViewUtils.gone(findViewById<View>(IdRes.logoLayout))
        ViewUtils.gone(findViewById<TextView>(IdRes.sloganTV))
    }

    private fun onPhoneSettingCancel(v: View) {
        getIBaseActivity().dismissAlertDialog()
    }
}
