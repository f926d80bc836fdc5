package ak.im.ui.activity

import ak.application.AKApplication
import ak.im.modules.launch.LaunchModeEnum
import ak.im.sdk.manager.AccountManager
import ak.im.ui.view.AccountListAdapter
import ak.im.ui.view.ClearEditText
import ak.im.utils.AkeyChatUtils
import ak.im.utils.BitmapUtil
import ak.im.utils.FileUtil
import ak.im.utils.Log
import ak.view.AKeyDialog
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import callback.ActivityCallback
import com.github.ybq.android.spinkit.SpinKitView
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import crypto.Md5Util
import event.LoginEvent
import fc.Observable
import gd.Schedulers
import host.BaseActivityHost
import ic.AndroidSchedulers
import jc.Disposable
import observer.BaseObserver
import presenter.LoginPresenter
import res.R
import viewutil.ViewUtils

@SuppressLint("HandlerLeak")
class AKeyLauncherActivity : OldActivity(), ActivityCallback, BaseActivityHost {
    var codeInputListener: TextWatcher? = null
    var oldLoginType = 0
    var softInputOpen = false
    var verify_code: View? = null
    var verify_show = false
    var alertDialog: AKeyDialog? = null
    var popupWindow: PopupWindow? = null
    var popuAccountListAdapter: AccountListAdapter? = null
    var privacyPopupwindow: PopupWindow? = null
    var feedbackCodeDialog: AKeyDialog? = null
    private var loginPresenter: LoginPresenter? = null
    @JvmField
    var loginResultDialog: AKeyDialog? = null
    private var authHelper: PhoneNumberAuthHelper? = null
    var timerForCheckOneKeyLogin: Disposable? = null
    private var backgroundLoaded = false
    var dialog: Dialog? = null
    var needQueryWritePermission = false
    var currentMode: String = ""

    // Trims surrounding whitespace from the entered text
    val trimfilter: InputFilter = InputFilter { source, _, _, _, _, _ -> source.toString().trim() }

    // Drops a single typed space
    val emptyfilter: InputFilter = InputFilter { source, _, _, _, _, _ -> if (source.toString() == " ") "" else null }
    var currentLoginAkey: String = ""
    var currentServer: String = ""

    companion object {
        private val TAG: String = AKeyLauncherActivity::class.java.simpleName
        var mainActivityCreateTime: Long = 0
    }


    private fun onBackgroundBitmapLoaded(bitmap: Bitmap) {
        backgroundLoaded = true
        ViewUtils.gone(findViewById<View>(R.id.logoLayout))
        ViewUtils.gone(findViewById<LinearLayout>(R.id.login_type_layout))
        ViewUtils.gone(findViewById<TextView>(R.id.sloganTV))
        // Once the login form is visible, the splash background is left unchanged.
        if (findViewById<View>(R.id.loginLayout).visibility != View.VISIBLE) {
            findViewById<ImageView>(R.id.launcherBG).setImageDrawable(BitmapUtil.bitmapToDrawable(bitmap))
        } else {
            Log.w(TAG, "login mode do not refresh splash bg")
        }
    }

    private fun startLoginCheck() {
        // Detection runs on the io scheduler, and the result reaches the presenter on the main
        // thread.
        Observable.just("start-check")
            .flatMap { this.detectEnvironment(it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<LoginEvent>() {
                override fun onNext(loginEvent: LoginEvent) {
                    loginPresenter!!.handleLoginResult(loginEvent)
                }
            })
    }

    private fun onStartupBackgroundError(url: String, throwable: Throwable) {
        Log.e(TAG, "startUpUrl failed is " + throwable.message)
        // The cache entry is keyed by the MD5 of the URL. Deleting it stops a failed download from
        // being reused.
        val cachePath = FileUtil.getAKCachePath(this) + Md5Util.MD5Encode(url)
        if (FileUtil.isFileExist(cachePath)) {
            FileUtil.deleteFile(cachePath)
        }
        AkeyChatUtils.logException(throwable)
    }

    fun changeToCodeLogin(category: Int) {
        // Category 3 hides the register counter. Every other category shows it.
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
        // The code-input listener is attached only in password mode, so it does not fire on SMS
        // digits.
        findViewById<ClearEditText>(R.id.codeInput).removeTextChangedListener(codeInputListener)
        findViewById<ClearEditText>(R.id.codeInput).setInputType(InputType.TYPE_CLASS_NUMBER)
        this.loginPresenter!!.onlySetLoginCategory(category)
        ViewUtils.gone(findViewById<ImageView>(R.id.displayHideSwitch))
        findViewById<TextView>(R.id.realLogin).text = this.getString(R.string.login) + "/" + this.getString(R.string.signup_btn)
        putPwdWhenChangeLoginType()
        // setFilters replaces the whole array, so trimfilter is listed again next to the 4-digit
        // limit. The field was cleared above, and filters act only on later edits.
        findViewById<ClearEditText>(R.id.codeInput).setFilters(arrayOf(InputFilter.LengthFilter(4), trimfilter))
    }

    fun changeToPwdLogin(category: Int) {
        findViewById<TextView>(R.id.realLogin).text = this.getString(R.string.login)
        // Resets SMS state so the next getCode counts from 1.
        AccountManager.getInstance().loginCode = ""
        AccountManager.getInstance().getLoginCodeTimes = -1
        ViewUtils.visible(findViewById<TextView>(R.id.tv_register_count_new))
        findViewById<ClearEditText>(R.id.codeInput).setHint(this.getString(R.string.input_pwd))
        // The stored password is prefilled only when the login is not token-based.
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
        // Dropping the length filter lets passwords longer than 4 characters be entered.
        findViewById<ClearEditText>(R.id.codeInput).setFilters(arrayOf(trimfilter))
        putPwdWhenChangeLoginType()
    }

    fun checkOneKeyLogin() {
        // Does nothing while authHelper is null.
        authHelper?.checkEnvAvailable(1)
    }

    override fun clearPwd() {
        findViewById<ClearEditText>(R.id.codeInput)?.setText(null)
    }

    fun clearUserCountInfo() {
        val accountManager = AccountManager.getInstance()
        // Any failure while deleting the matching account is swallowed, so the stored credentials
        // below are always cleared and saved.
        try {
            for (accountInfo in accountManager.accountInfos) {
                if (accountManager.server != null && accountManager.serverId.equals(accountInfo.ent.enterpriseId) && accountInfo.phone.equals(accountManager.loginKey)) {
                    accountManager.deleteAccount(accountInfo)
                    // At most one matching account is deleted.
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

    @Suppress("UNUSED_PARAMETER")
    fun clickScan(v: View) {
        AkeyChatUtils.startQRCodeScanActivity(iBaseActivity, "scan_server")
    }


    fun dealEnterprise() {
        val showNewGuide = judgeNewUIGuide()
        val serverId = AccountManager.getInstance().serverId
        // True only when the guide is shown and a server id exists.
        needQueryWritePermission = showNewGuide && serverId != null && serverId.isNotEmpty()
        // With no server id, the password and server data are cleared. The enterprise chooser
        // opens only when the guide applies.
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
        // Error 41 shows no alert and leaves the countdown running. Every other error resets the
        // code button.
        if (errorId != 41) {
            iBaseActivity.showAlertDialog(message) { onDismissAlertClick() }
            val v = findViewById<TextView>(R.id.get_code_btn)
            resetSmsCodeButton(v)

        }
    }

    override fun disableLoginView() {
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


    /**
     * True shows the inline spinner. False hides it and shows a modal loading dialog instead,
     * which is built once and reused.
     */
    fun displayLoginAnimation(showWindow: Boolean) {
        if (showWindow) {
            ViewUtils.visible(findViewById<SpinKitView>(R.id.loginAnim))
        } else {
            ViewUtils.gone(findViewById<SpinKitView>(R.id.loginAnim))
            // The dialog is created lazily and kept in the field for hideLoginAnimation to
            // dismiss.
            if (dialog == null) {
                dialog = Dialog(this)
                dialog?.setContentView(R.layout.loading_anim)
                dialog?.setCanceledOnTouchOutside(false)
            }
            dialog?.show()
            dialog?.window?.decorView?.setPadding(0, 0, 0, 0)
            val window = dialog?.window
            window?.setBackgroundDrawableResource(R.color.transparent_absolute)
            window?.setDimAmount(0.1f)
        }

    }

    override fun displayLoginView() {
        selectLoginCategory(this.loginPresenter!!.loginCategory)
        setCurrentMode(LaunchModeEnum.HAS_INFO)
    }

    /**
     * This also enables serverSelectIcon, which disableLoginView leaves untouched.
     */
    override fun enableLoginView() {
        findViewById<ImageView>(R.id.serverSelectIcon).isEnabled = true
        findViewById<ClearEditText>(R.id.accountInput).isEnabled = true
        findViewById<ClearEditText>(R.id.codeInput).isEnabled = true
        findViewById<TextView>(R.id.realLogin).isEnabled = true
        findViewById<ImageView>(R.id.displayHideSwitch).isEnabled = true
    }

    fun getAkey(): String {
        val accountManager = AccountManager.getInstance()
        for (accountInfo in accountManager.accountInfos) {
            // A match needs a non-null server and a non-empty username equal to the entry's
            // unitId.
            if (accountManager.server != null
                && accountManager.server.enterpriseId == accountInfo.ent.enterpriseId
                && !(accountManager.username == null || accountManager.username.isEmpty())
                && accountManager.username == accountInfo.unitId
            ) {
                // User-phone accounts yield "". Other accounts yield the phone, or the akey when
                // the phone is null or empty.
                return if (accountInfo.isUserPhone) "" else if (accountInfo.phone == null || accountInfo.phone.isEmpty()) accountInfo.akey else accountInfo.phone
            }
        }
        return ""
    }

    fun getCode() {
        // Invalid input returns before the countdown starts and before the request counter
        // changes.
        if (!checkLoginInput()) {
            return
        }
        findViewById<TextView>(R.id.pwd_title).setText(getString(R.string.code_login_4))
        val codeBtn = findViewById<TextView>(R.id.get_code_btn)
        startSmsCountdown(codeBtn)
        // Any non-positive count, such as the -1 set by changeToPwdLogin, restarts at 1. Otherwise
        // each request adds one, so 1 becomes 2.
        if (AccountManager.getInstance().getLoginCodeTimes > 0) {
            AccountManager.getInstance().getLoginCodeTimes = AccountManager.getInstance().getLoginCodeTimes + 1
        } else {
            AccountManager.getInstance().getLoginCodeTimes = 1
        }
        // The flag passed to startLogin is true only when the button's tag holds a TextView.
        val codeCounterView = findViewById<TextView>(R.id.get_code_btn).tag as? TextView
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

    /**
     * Categories 1 and 3 take a country-prefixed key unless the code is "86". For example, code
     * "44" and account "7700" give "00447700". Categories 2 and 4 use the trimmed account as is.
     * Any other category gives null.
     */
    override fun getLoginKey():String? {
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

    /**
     * Trims characters at or below ' ' from both ends, like String.trim(). For example, "  ab c\n"
     * gives "ab c". Empty or all-whitespace input gives "".
     */
    override fun getPassword(): String {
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
        Log.i(TAG, "phone length is " + phone.length)
        gotoRegister(phone)
    }

    override fun hideLoginAnimation() {
        ViewUtils.gone(findViewById<SpinKitView>(R.id.loginAnim))
        dialog?.dismiss()
    }

    fun hideLoginTypeBtn() {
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
}
