package ak.im.ui.activity

import ak.application.AKApplication
import ak.db.KeyValueStore
import ak.im.module.AKStrException
import ak.im.sdk.manager.AccountManager
import ak.im.sdk.manager.BadgeManager
import ak.im.sdk.manager.XMPPConnectionManager
import ak.im.ui.view.AKeyPopupView
import ak.im.utils.AkeyChatUtils
import ak.im.utils.BitmapUtil
import ak.im.utils.FileUtil
import ak.im.utils.HttpURLTools
import ak.im.utils.Log
import ak.im.utils.OneKeyLoginHelper
import ak.view.AKeyDialog
import android.annotation.SuppressLint
import android.content.Intent
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import base.BaseActivityHost
import callback.ActivityCallback
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import common.ActionConstants
import common.R
import crypto.Md5Util
import disposable.DisposableHolder
import event.LoginEvent
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import presenter.LoginPresenter
import view.ViewUtils
import java.util.concurrent.TimeUnit

@SuppressLint("HandlerLeak")
class AKeyLauncherActivity : OldActivity(), ActivityCallback, BaseActivityHost {
    private val compositeDisposable: DisposableHolder = DisposableHolder()

    private var loginPresenter: LoginPresenter? = null
    private var backgroundLoaded = false

    private var dialogShowing: Boolean = false

    private var akeyDialog: AKeyDialog? = null
    private var anchorView: View? = null
    private var countdownDisposable: Disposable? = null
    private var countdownSeconds: Int = 0

    private var pendingIntent: Intent? = null
    private var authHelper: PhoneNumberAuthHelper? = null
    private var guideAdapter: AKeyPopupView? = null

    companion object {
        private val TAG: String = AKeyLauncherActivity::class.java.simpleName
        var mainActivityCreateTime: Long = 0
    }

    private fun showVerifyCodeDialog(showErrorInfo: Boolean, infoStr: String?, showFeedbackBtn: Boolean) {
        // With an existing dialog and an error to report, only the error line is revealed. The
        // hint text and buttons are left untouched, and the countdown is not restarted.
        if (showErrorInfo && akeyDialog != null) {
            anchorView!!.findViewById<TextView>(R.id.verify_error_text).visibility = if (showErrorInfo) View.VISIBLE else View.GONE
            return
        }
        // The dialog is reused while it exists. It is rebuilt only after the dismiss listener has
        // cleared it.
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
        // The feedback link is offered only when the caller asks for it and the account supports
        // feedback. Tapping it closes this dialog and restarts login through the feedback route.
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
        // Requesting a new code clears any earlier code and retries the login with the "default"
        // type. That restarts the 60-second countdown.
        smsBtn.setOnClickListener {
            ViewUtils.gone(errorTV)
            startSmsCountdown(smsBtn)
            XMPPConnectionManager.setmLoginType("default")
            XMPPConnectionManager.setmVerifyCode("")
            loginAfterBindDevice()
        }
        errorTV.visibility = if (showErrorInfo) View.VISIBLE else View.GONE
        akeyDialog?.setPositiveButton(getString(R.string.ensure)) {
            // Codes shorter than 4 characters are rejected locally and never sent.
            if (accountEdit.text.toString().length < 4) {
                Toast.makeText(this, R.string.format_verify_code, Toast.LENGTH_SHORT).show()
            } else {
                ViewUtils.gone(errorTV)
                iBaseActivity.closeInput(accountEdit)
                // The login type and code must be set before loginAfterBindDevice, which runs with
                // whatever values are stored at that moment.
                XMPPConnectionManager.setmLoginType("TrustVerifyCode")
                XMPPConnectionManager.setmVerifyCode(accountEdit.text.toString())
                loginAfterBindDevice()
            }
        }
        akeyDialog?.setNegativeButton(getString(R.string.cancel)) {
            akeyDialog?.dismiss()
            // Cancelling hands LoginEvent code 13 to the presenter, so the login flow is closed
            // rather than left waiting on the dialog.
            loginPresenter!!.handleLoginResult(LoginEvent(13, ""))
        }
        // Dismissing always drops the trusted-code login type and the entered code. It also nulls
        // the dialog, so the next call inflates a fresh layout and restarts the countdown.
        akeyDialog?.setOnDismissListener {
            dialogShowing = false
            XMPPConnectionManager.setmLoginType("default")
            XMPPConnectionManager.setmVerifyCode("")
            akeyDialog = null
        }
        akeyDialog?.setContentView(anchorView)
        akeyDialog?.show()
        dialogShowing = true
        startSmsCountdown(smsBtn)
    }

    private fun setCountryCodeVisible(show: Boolean) {
        if (show) {
            ViewUtils.visible(findViewById<TextView>(R.id.countryCodeTV))
            ViewUtils.visible(findViewById<TextView>(R.id.divider))
            // Only showing re-enables the field. Hiding it leaves the enabled state as it was.
            findViewById<TextView>(R.id.countryCodeTV).isEnabled = true
        } else {
            ViewUtils.gone(findViewById<TextView>(R.id.countryCodeTV))
            ViewUtils.gone(findViewById<TextView>(R.id.divider))
        }
    }

    private fun checkSdcardPath(): Boolean {
        // Without an sdcard path no setup continues and the caller receives false.
        if (ActionConstants.sdcardPath == null) {
            showSdcardError()
            return false
        }
        if (!FileUtil.checkSdcardCapability()) {
            iBaseActivity.showToast(getString(R.string.sdcard_no_enough_space))
            exitApp()
        }
        // The sdcard path is stored only when none was saved before. A different current path is
        // logged but does not replace the saved one.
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
        Log.i(TAG, "REMOVE MAYCRASH")
        KeyValueStore.KV().remove("maycrash_key")
    }

    private fun onOneLoginClick(v: View) {
        selectLoginCategory(3)
        OneKeyLoginHelper.startOneLogin(this, authHelper)
    }

    private fun dismissProgressOnTick(tick: Long) {
        iBaseActivity.dismissPGDialog()
    }

    private fun refreshLoginButtons(tick: Long) {
        showLoginTypeBtn(loginPresenter!!.loginCategory, false)
    }

    private fun onCloseAlertClick(v: View) {
        iBaseActivity.dismissAlertDialog()
    }

    private fun startSmsCountdown(smsCodeBtn: TextView) {
        countdownSeconds = 60
        var bind: TextView? = null
        // The button's tag may hold a second TextView that mirrors its label and enabled state for
        // the whole countdown.
        if (smsCodeBtn.tag != null && smsCodeBtn.tag is TextView) bind = (smsCodeBtn.tag as TextView)
        smsCodeBtn.isEnabled = false
        bind?.isEnabled = false
        // Each tick sleeps a second on the io thread before decrementing, so the shared counter
        // drops by one per emission. With the reset to 60 above, the first label shown is 59 and
        // the button re-enables when the value reaches 0.
        countdownDisposable = Observable.interval(0, 1, TimeUnit.SECONDS)
            .observeOn(Schedulers.io())
            .map {
                Thread.sleep(1000)
                --countdownSeconds
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                try {
                    if (it == 0) {
                        smsCodeBtn.text = getString(R.string.get_verify_code)
                        bind?.text = getString(R.string.get_verify_code)
                        smsCodeBtn.isEnabled = true
                        bind?.isEnabled = true

                        // This disposes the countdown subscription, so no further ticks arrive
                        // after 0.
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
        val instance = AccountManager.getInstance()
        instance.password = null
        instance.encryptedPassword = null //清空保存的密码
        instance.setLoginByFeedBack(false, true)
        // The cleared password must be saved before the process is killed below, or the old
        // credentials would survive the restart.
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
        BadgeManager.getSingleton().clearBadge(badgeKey)
        android.os.Process.killProcess(android.os.Process.myPid())
    }

   private fun handleLaunchIntent() {
        // For feedback logins MainActivity is never opened. Only an ACTION_SEND share intent is
        // forwarded.
        if (AccountManager.getInstance().isLoginByFeedBack) {
            if (pendingIntent != null && Intent.ACTION_SEND == pendingIntent?.action)
                AkeyChatUtils.handleOutsideIntent(pendingIntent, this)
            return
        }
        val mainIntent = Intent(applicationContext, MainActivity::class.java)
        Log.w(TAG, "check our purpose:" + pendingIntent)
        if (pendingIntent != null)
            mainIntent.action = pendingIntent!!.action
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        // The original intent travels as an extra, and its action is copied onto mainIntent so
        // MainActivity can tell why it was opened.
        mainIntent.putExtra("enter_main_activity_purpose_key", pendingIntent)
        startActivity(mainIntent)
        // A zero transition hides the switch from this screen to MainActivity.
        overridePendingTransition(0, 0)
        finish()
    }

    private fun onIgnoreAlertClick(v: View) {
        iBaseActivity.dismissAlertDialog()
    }

    private fun trimInputFilter2(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int) =
        source.trim()

    private fun loadLoginBackground() {
        val pageUrl = AccountManager.getInstance().server?.loginPageUrl
        if (pageUrl.isNullOrEmpty()) {
            backgroundLoaded = false
            ViewUtils.gone(findViewById(R.id.logoLayout))
            ViewUtils.gone(findViewById(R.id.sloganTV))
            findViewById<ImageView>(R.id.launcherBG).setImageResource(R.drawable.bg_launcher)
        } else {
            Observable.just(pageUrl)
                .map {
                    // The same MD5-based cache name as the startup image is used, so both share
                    // one cache scheme.
                    val filePath = FileUtil.getAKCachePath(this@AKeyLauncherActivity) + Md5Util.MD5Encode(it)
                    if (!FileUtil.checkPathValid(filePath)) {
                        val imgBytes =
                            HttpURLTools.getBytesFromHttpsUrl(it, 600000, null, null)
                        if (imgBytes != null) {
                            BitmapUtil.saveFile(imgBytes, filePath)
                            FileUtil.readBitmapFromLocalFile(filePath)
                        }
                    }
                    // 总是抛出异常，由错误回调显示默认背景
                    throw AKStrException("some error")
                }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .`as`(bindAutoDispose())
                .subscribe({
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
        countdownDisposable?.dispose()
        smsCodeBtn.text = getString(R.string.get_verify_code)
        smsCodeBtn.isEnabled = true
        var viewTag: TextView? = null
        // A TextView stored in the tag is reset together with the button, matching
        // startSmsCountdown.
        if (smsCodeBtn.tag != null && smsCodeBtn.tag is TextView) viewTag = smsCodeBtn.tag as TextView
        viewTag?.run {
            text = getString(R.string.get_verify_code)
            isEnabled = true
        }
    }


    private fun loadStartupBackground() {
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
                FileUtil.readBitmapFromLocalFile(filePath) }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .`as`(bindAutoDispose())
                    .subscribe({ onBackgroundBitmapLoaded(it) }) { onStartupBackgroundError(pageUrl, it) }
        }
    }

    private fun checkLoginInput(): Boolean {
        ViewUtils.gone(findViewById<TextView>(R.id.phone_empty_hint))
        // Hints from an earlier attempt are cleared first, so only the current failure is shown.
        findViewById<TextView>(R.id.code_wrong_hint).text = ""

        Log.i(TAG, "qztlogintype is " + loginPresenter!!.loginCategory)
        val checkbox = findViewById<CheckBox>(R.id.check_privacy)
        // Login is blocked until the privacy box is ticked.
        if (!checkbox.isChecked) {
            showPrivacyPopupwindow()
            return false
        }
        // Categories 1 and 3 count as phone logins. Category 3 is the one chosen by
        // onOneLoginClick.
        val isPhoneLogin = loginPresenter!!.loginCategory == 1
                || loginPresenter!!.loginCategory == 3
        if (getLoginKey().isNullOrEmpty()) {
            if (isPhoneLogin)
                iBaseActivity.showToast(R.string.phone_should_not_be_null)
            else
                iBaseActivity.showToast(R.string.account_name_should_not_be_null)
            // An empty key also resets the login type, so a pending verify-code login is not
            // reused.
            XMPPConnectionManager.setmLoginType("default")
            return false
        }
        // A phone number shorter than 6 characters after trimming is rejected with an inline hint
        // instead of a toast.
        if (isPhoneLogin && getTrimmedAccount().length < 6) {
            findViewById<TextView>(R.id.phone_empty_hint).text = getString(R.string.code_login_14)
            ViewUtils.visible(findViewById<TextView>(R.id.phone_empty_hint))
            return false
        }
        return true
    }


}
