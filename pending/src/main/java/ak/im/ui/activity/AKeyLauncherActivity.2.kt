package ak.im.ui.activity

import ak.application.AKApplication
import ak.db.KeyValueStore
import ak.im.BeepSettingActivity
import ak.im.modules.launch.LaunchModeEnum
import ak.im.sdk.manager.AccountManager
import ak.im.ui.activity.settings.AboutAPPActivity
import ak.im.ui.view.AKeyPopupView
import ak.im.ui.view.AkeyRelativeRootLayout
import ak.im.ui.view.ClearEditText
import ak.im.utils.AkeyChatUtils
import ak.im.utils.Log
import ak.im.utils.OneKeyLoginHelper
import ak.smack.AKLoginException
import ak.view.AKeyDialog
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.text.Spanned
import android.view.KeyEvent
import android.view.View
import android.view.ViewStub
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import h.ViewUtils
import h0.ActivityCallback
import j.IdRes
import j.StringRes
import kd.f_2
import l.BaseActivityHost
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import p0.LoginPresenter
import y0.LoginEvent

@SuppressLint("HandlerLeak")
class AKeyLauncherActivity : OldActivity(), ActivityCallback,
        BaseActivityHost {
    private var popupWindow: PopupWindow? = null
    private var loginPresenter: LoginPresenter? = null
    private lateinit var currentMode: String
    internal var dialog: AKeyDialog? = null
    private var isFirstLaunch = false
    private var guideLayout: AkeyRelativeRootLayout? = null
    private lateinit var guideIds: IntArray
    private var guideAdapter: AKeyPopupView? = null
    private var bottomIndicator: TextView? = null
    private lateinit var disposables: f_2
    private var authHelper: PhoneNumberAuthHelper? = null

    /**
     * 设置引导页
     */
    private fun setupGuidePages() {
        val count = guideIds.size
        // The current version is recorded before the empty check, so it is saved even when there
        // are no guide images.
        AccountManager.getInstance().setmOldAppVersion(AKApplication.getAppVersionCode())
        // With no guide images, no stub is inflated and guideLayout stays null, so
        // navigateToMainActivity is never blocked by it.
        if (count < 1) {
            //there is nothing image to show
            this.isFirstLaunch = false
            Log.w(TAG, "there is nothing guide image do not show image")
            return
        }
        // Inflating replaces the stub, so a second lookup would not find it. This method can run
        // at most once per activity.
        guideLayout = (findViewById<View>(IdRes.guideStub) as ViewStub).inflate() as AkeyRelativeRootLayout
        guideLayout!!.consumeTouchEvent(true)
        bottomIndicator = findViewById(IdRes.app_bottom_indicator)
        val pkgpath = application.packageResourcePath
        Log.i(TAG, "we get installed apk path:$pkgpath")
        val images = ArrayList<ImageView>(count)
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
        findViewById<ViewPager>(IdRes.guidePager).adapter = guideAdapter
        findViewById<ViewPager>(IdRes.guidePager).addOnPageChangeListener(
                object : ViewPager.OnPageChangeListener {
                    override fun onPageSelected(position: Int) {
                        val pageCount = guideIds.size
                        if (bottomIndicator != null) {
                            // Passes a 1-based page number and the total. For example, position 2
                            // of 3 pages gives 3 and 3.
                            bottomIndicator!!.text = getString(
                                    StringRes.image_select_cursor,
                                    position + 1, pageCount
                            )
                        }
                        // The start button appears only on the last page; every other page hides
                        // it again.
                        if (position == pageCount - 1) {
                            val startBtn = findViewById<View>(IdRes.start_use_btn) as Button
                            ViewUtils.visible(startBtn)
                            startBtn.setOnClickListener {
                                if (guideLayout != null) {
                                    // Touch capture is released before the slide starts, so the
                                    // screen underneath can take touches while the guide moves
                                    // away.
                                    guideLayout!!.consumeTouchEvent(false)
                                }
                                // Slides the guide up by its own height, e.g. a 1920 px tall guide
                                // ends at -1920. The guide is only hidden and the next screen
                                // chosen once the 500 ms animation ends.
                                val guideAnimator = ObjectAnimator.ofFloat(guideLayout, "translationY",
                                        0f, -guideLayout!!.height.toFloat())
                                guideAnimator.addListener(object : AnimatorListenerAdapter() {

                                    override fun onAnimationEnd(animation: Animator) {
                                        super.onAnimationEnd(animation)
                                        // The guide must be gone before navigateToMainActivity
                                        // runs, because that method refuses to leave while the
                                        // guide is visible.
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
                            ViewUtils.gone(findViewById<Button>(IdRes.start_use_btn))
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
        login()
        iBaseActivity.dismissAlertDialog()
    }

    /**
     * 一键登录
     * @param v
     */
    private fun onFeedbackLoginClick(v: View?) {
        // After a feedback login, an app that has already logged in is restarted instead of
        // starting a new login.
        if (AccountManager.getInstance().isLoginByFeedBack && AKApplication.isAppHadLogin()) {
            quiteFeedbackRestart()
        } else {
            // The flag is set before the one-key flow starts, so it is already true when that flow
            // reports back.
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
        ViewUtils.gone(view)
        ViewUtils.visible(findViewById<View>(IdRes.login_3_btn) as RelativeLayout)
        ViewUtils.visible(findViewById<View>(IdRes.login_4_btn) as RelativeLayout)
        // Both inputs are cleared on a tab switch, so text typed for one category is never sent
        // with another.
        findViewById<ClearEditText>(IdRes.accountInput).text.clear()
        findViewById<ClearEditText>(IdRes.codeInput).text.clear()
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
        iBaseActivity.dismissAlertDialog()
        if (loginPresenter != null) {
            // NORMAL_LOGIN mode maps to "manual_login"; every other mode maps to
            // "normal_auto_login".
            loginPresenter!!.startLogin(if (currentMode == LaunchModeEnum.NORMAL_LOGIN.name)
                "manual_login" else "normal_auto_login", 1)
        }
    }

    /**
     * 验证码登录
     * @param view
     */
    private fun onCodeLoginTabClick(view: View?) {
        ViewUtils.gone(view)
        findViewById<ClearEditText>(IdRes.codeInput).text.clear()
        findViewById<ClearEditText>(IdRes.accountInput).text.clear()
        ViewUtils.visible(findViewById<View>(IdRes.login_2_btn) as RelativeLayout)
        ViewUtils.visible(findViewById<View>(IdRes.login_4_btn) as RelativeLayout)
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
        if (dialog != null) {
            dialog!!.dismiss()
        }
        // The retry flag must be set before loginAfterBindDevice runs.
        AccountManager.getInstance().isRetryLogin = true
        loginAfterBindDevice()
    }

    private fun trimInputFilter(source: CharSequence, start: Int, end: Int,
                                dest: Spanned?, dstart: Int, dend: Int): CharSequence {
        // Returns the inserted text trimmed, so pasting " 123 " inserts "123". Spaces inside the
        // text are kept.
        return source.trim()
    }

    /**
     * 登录失败确认
     * @param view
     */
    private fun onLoginFailedConfirm(view: View?) {
        // The stored one-key phone is cleared here, so later error handling no longer treats the
        // session as a one-key login.
        if (AccountManager.getInstance().isOneKeyLogin) {
            AccountManager.getInstance().oneKeyLoginPhone = ""
        }
        if (dialog != null) {
            dialog!!.dismiss()
        }
        loginPresenter!!.handleLoginResult(LoginEvent(13, ""))
    }

    private fun onSwitchToCategory3(view: View) {
        selectLoginCategory(3)
    }

    /**
     * 对话框回调函数
     */
    private fun onErrorDialogAction(errorCode: Int, act: AKeyLauncherActivity, isTryAgain: Boolean,
                                    view: View) {
        // Codes 65400 and 12 are checked before isTryAgain, so they act even on a retry.
        // isTryAgain only takes precedence over codes 34, 28, 46, 47 and 48.
        if (errorCode == 65400) {
            if (dialog != null) {
                dialog!!.dismiss()
            }
            try {
                getUpdateDialog().startCheckVersion(true)
            } catch (e: Throwable) {
                e.printStackTrace()
            }

        } else if (errorCode == 12) {
            val intent = Intent(this, AboutAPPActivity::class.java)
            intent.putExtra("purpose", "check_app_ver")
            startActivity(intent)
        } else if (isTryAgain) {
            if (dialog != null) {
                dialog!!.dismiss()
            }
        } else if (errorCode == 34) {
            iBaseActivity.showPGDialog(StringRes.waiting)
            // Clearing user info runs off the main thread. The progress dialog is dismissed back
            // on the UI thread.
            doAsync {
                act.clearUserCountInfo()
                uiThread {
                    act.iBaseActivity.dismissPGDialog()
                }
            }
        } else if (errorCode == 28 || errorCode == 46 || errorCode == 47) {
            act.runOnUiThread { clearCodeInputAndDismiss(act) }
        } else if (errorCode == 48) {
            // Code 48 requests a new verification code by clicking the get-code button.
            findViewById<TextView>(IdRes.get_code_btn).performClick()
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
        // Same rule as onFeedbackLoginClick: an app already logged in via feedback is restarted.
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
        if (act.dialog != null) {
            act.dialog!!.dismiss()
        }
        act.findViewById<ClearEditText>(IdRes.codeInput).setText("")
    }

    /**
     * 设置新消息提示音
     * @param v
     */
    private fun onBeepSettingClick(v: View?) {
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
        // Only ACTION_DOWN triggers login, so one Enter press logs in once rather than on both
        // down and up.
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                KeyEvent.KEYCODE_ENTER -> {
                    login()
                }
            }//ignore others
        }
        // Returns false, so the key event is never consumed and still reaches other handlers.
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
        // Codes 24 and 401 also clear the code input. The dialog is dismissed for every code.
        if (24 == errorCode || 401 == errorCode) {
            findViewById<ClearEditText>(IdRes.codeInput).setText("")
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
        login()
    }

    /**
     * 切换到另外一种登录类型
     */
    private fun onSwitchLoginCategoryClick(view: View?) {
        // From category 2 or 4 the screen switches to category 3. From any other category it
        // switches to code login.
        val canSwitchToWekeyCategory = (loginPresenter!!.loginCategory == 2
                || loginPresenter!!.loginCategory == 4)
        if (canSwitchToWekeyCategory) {
            findViewById<ClearEditText>(IdRes.accountInput).text.clear()
            selectLoginCategory(3)
        } else {
            changeToCodeLogin(3)
        }
        if (dialog != null) {
            dialog!!.dismiss()
        }
    }

    private fun onPurposeIntentClick(localIntent: Intent, act: AKeyLauncherActivity, v: View) {
        localIntent.putExtra("purpose", "62c151646774c20e")
        act.startActivity(localIntent)
    }

    /**
     * 取消功能
     * @param v
     */
    private fun onDialogCancelClick(v: View?) {
        if (dialog != null) {
            dialog!!.dismiss()
        }
    }

    private fun onAltPurposeIntentClick(localIntent: Intent, act: AKeyLauncherActivity, v: View) {
        localIntent.putExtra("purpose", "234fr56gce5gc5t5")
        act.startActivity(localIntent)
    }

    /**
     * @param v
     */
    private fun onDialogNegativeClick(v: View?) {
        if (dialog != null) {
            dialog!!.dismiss()
        }
    }

    private fun onResetToCategory3(view: View) {
        selectLoginCategory(3)
    }

    /**
     * 登录异常对话框确认
     * @param view
     */
    private fun onLoginErrorAction(act: AKeyLauncherActivity, e: AKLoginException, psaawdstr: String, view: View) {
        if (dialog != null) {
            dialog!!.dismiss()
        }
        // One-key login only counts when a non-empty phone number is stored.
        var canTryOneKeyLogin = AccountManager.getInstance().isOneKeyLogin
        if (canTryOneKeyLogin) {
            val phone = AccountManager.getInstance().oneKeyLoginPhone
            canTryOneKeyLogin = !(phone == null || phone.isEmpty())
        }
        // A code login without one-key login either asks for a code again (when the error carries
        // none) or retries with the code from the error.
        if ((act.isCodeLoginType()) && !canTryOneKeyLogin) {
            val code = e.codeInput
            if (code == null || code.isEmpty()) {
                act.showCodeVertifyForFeedBack()
            } else {
                findViewById<ClearEditText>(IdRes.codeInput).setText(e.codeInput)
                login(true)
            }
        } else {
            // The password is stored before the retry. One-key login is used when possible,
            // otherwise the presenter's current login type.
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
        val phoneNumber = findViewById<ClearEditText>(IdRes.accountInput).text
        // An empty number shows a hint and returns before any code is requested.
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            findViewById<TextView>(IdRes.phone_empty_hint).text = getString(StringRes.code_login_12)
            ViewUtils.visible(findViewById<TextView>(IdRes.phone_empty_hint))
            return
        }
        // The code field takes focus and the keyboard opens before the request, so the user can
        // type the code as soon as it arrives.
        findViewById<ClearEditText>(IdRes.codeInput).requestFocus()
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(findViewById<ClearEditText>(IdRes.codeInput), 0)
        getCode()
    }

    /**
     * 引导页不可见时进入主界面
     */
    private fun navigateToMainActivity(): Boolean {
        // Returns false without leaving while the guide is showing. The guide's own
        // end-of-animation handler calls this again after hiding it.
        if (guideLayout != null && guideLayout!!.visibility == View.VISIBLE) {
            //guid view is show exist not start main activity
            Log.w(TAG, "guide view is visible do not intent to main activity")
            return false
        }
        Log.i(TAG, "REMOVE MAYCRASH")
        // The "maycrash_key" entry is removed only on a successful hand-off to the main screen.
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
        // The popup shows while the code input has focus and is dismissed when focus leaves.
        if (hasFocus) {
            showPopuWindow()
        } else {
            if (popupWindow != null) popupWindow!!.dismiss()
        }
    }

    companion object {
        /**
         * Held in the companion object, so the value is shared by every instance for the life of
         * the process.
         */
        private var mainActivityCreateTime: Long = 0

        private val TAG: String = AKeyLauncherActivity::class.java.simpleName

        fun getMainActivityCreateTime(): Long {
            return mainActivityCreateTime
        }

        fun setMainActivityCreateTime(mainActivityCreateTime: Long) {
            Companion.mainActivityCreateTime = mainActivityCreateTime
        }
    }
}
