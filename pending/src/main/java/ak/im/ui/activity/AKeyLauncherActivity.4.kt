package ak.im.ui.activity

import ak.im.modules.launch.LaunchModeEnum
import ak.im.sdk.manager.AccountManager
import ak.im.ui.view.ClearEditText
import ak.im.uitls.AKTools
import ak.im.utils.DensityUtils
import ak.im.utils.FileUtil
import ak.im.utils.Log
import ak.view.AKeyDialog
import android.annotation.SuppressLint
import android.content.Intent
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import h.ViewUtils
import h0.ActivityCallback
import h8.RxViews
import j.R
import j0.NetworkUtils
import kd.DisposableHolder
import l.BaseActivityHost
import l.SoftKeyboardListener
import p0.LoginPresenter
import app.flavor.AKApplication
import java.util.concurrent.TimeUnit

@SuppressLint("HandlerLeak")
class AKeyLauncherActivity : OldActivity(), ActivityCallback, BaseActivityHost {
    private var codeInputListener: TextWatcher? = null
    private var loginPresenter: LoginPresenter? = null
    private var akeyDialog: AKeyDialog? = null
    private val disposableHolder: DisposableHolder = DisposableHolder()
    // top margin of the login area saved while the soft keyboard is open
    private var logoRotation: Float = 0f

    companion object {
        private val TAG: String = AKeyLauncherActivity::class.java.simpleName
        var mainActivityCreateTime: Long = 0L
    }

    private fun initView() {
        codeInputListener = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Once the user edits the code field, the show/hide toggle comes back, except in
                // category 3. This undoes the hiding done when a saved password is prefilled.
                if (findViewById<ImageView>(R.id.displayHideSwitch).visibility != View.VISIBLE &&
                        3 != loginPresenter!!.loginCategory)
                    ViewUtils.visible(findViewById<ImageView>(R.id.displayHideSwitch))
            }
        }
        Log.i(TAG, "loginCategory is " + AccountManager.getInstance().loginCategory)
        // This must run before anything below reads loginPresenter.loginCategory. isCategory3Or4
        // and the choice of loginKey both depend on the category selected here.
        loginPresenter!!.selectLoginCategory(AccountManager.getInstance().loginCategory)
        val isCategory3Or4 = loginPresenter!!.loginCategory == 3 || loginPresenter!!.loginCategory == 4
        if (!isCategory3Or4) {
            findViewById<ClearEditText>(R.id.codeInput).addTextChangedListener(codeInputListener)
        }
        val loginTextListener = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                if (s != null) {
                    // Login stays disabled until both account and code are non-empty. The account
                    // watcher repeats this rule, so editing either field re-evaluates it.
                    findViewById<TextView>(R.id.realLogin).isEnabled = findViewById<ClearEditText>(R.id.accountInput).text.length > 0
                            && findViewById<ClearEditText>(R.id.codeInput).text.length > 0
                }
                // Any edit clears the empty-phone and wrong-code hints.
                ViewUtils.gone(findViewById<TextView>(R.id.phone_empty_hint))
                findViewById<TextView>(R.id.code_wrong_hint).text = ""
            }
        }
        findViewById<ClearEditText>(R.id.codeInput).addTextChangedListener(loginTextListener)
        // Assigning the array replaces any filters already set on codeInput rather than adding to
        // them.
        findViewById<ClearEditText>(R.id.codeInput).filters = arrayOf<InputFilter>(
                InputFilter { source, start, end, dest, dstart, dend ->
                    trimInputFilter(source, start, end, dest, dstart, dend)
                }
        )
        findViewById<ClearEditText>(R.id.accountInput).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // The setText of loginKey below also fires this watcher. The focus check stops
                // that programmatic fill from opening the popup unless the field already has
                // focus.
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
        findViewById<LinearLayout>(R.id.ll_login_env).showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE or LinearLayout.SHOW_DIVIDER_END
        findViewById<TextView>(R.id.tv_register_count_new).setOnClickListener { onSwitchToCategory3(this, it) }
        findViewById<TextView>(R.id.tv_privacy_start).setTextColor(resources.getColor(R.color.notice_type_unselect))
        findViewById<TextView>(R.id.tv_privacy_and).setTextColor(resources.getColor(R.color.notice_type_unselect))
        findViewById<TextView>(R.id.tv_policy).setTextColor(resources.getColor(R.color.btn_login_beep))
        findViewById<TextView>(R.id.tv_privacy).setTextColor(resources.getColor(R.color.btn_login_beep))
        ViewUtils.visible(findViewById<LinearLayout>(R.id.beep_choose_server_layout))
        ViewUtils.visible(findViewById<TextView>(R.id.beep_set_btn))
        ViewUtils.visible(findViewById<TextView>(R.id.app_name))
        ViewUtils.gone(findViewById<ImageView>(R.id.launcherBG))
        findViewById<LinearLayout>(R.id.beep_choose_server_layout).setOnClickListener { onScanServerClick(this, it) }
        findViewById<TextView>(R.id.beep_set_btn).setOnClickListener { onBeepSettingClick(this, it) }
        // The loginX label changes only when ID login is the configured default. Category 2 gets
        // one label and every other category gets the other.
        if (AKApplication.configuration.defaultUseAkeyIDLogin()) {
            if (AccountManager.getInstance().loginCategory == 2) {
                findViewById<TextView>(R.id.loginX).text = getString(R.string.login_with_id)
            } else {
                findViewById<TextView>(R.id.loginX).text = getString(R.string.login_with_phone)
            }
        }
        findViewById<ClearEditText>(R.id.codeInput).setOnKeyListener { v, keyCode, event ->
            onBackKeyDown(this, v, keyCode, event)
        }
        AKTools.addClickListenerForPasswordSwitch(findViewById<ClearEditText>(R.id.codeInput), findViewById<ImageView>(R.id.displayHideSwitch))
        // 选择国家
        findViewById<TextView>(R.id.countryCodeTV).setOnClickListener { onSelectCountryClick(this, it) }
        // throttleFirst turns taps within 1000 ms into a single login attempt.
        RxViews.clicks(findViewById<TextView>(R.id.realLogin))
                .throttleFirst(1000L, TimeUnit.MILLISECONDS)
                .subscribe { onAutoLoginFinished(this, it) }

        val countryCode: String = AccountManager.getInstance().countryCode
        setCountryCode(countryCode)

        // A null username leaves loginKey null. setText(null) then clears the field, and the
        // password prefill below is skipped.
        val loginKey: String?
        if (AccountManager.getInstance().username == null) {
            loginKey = null
        } else if (loginPresenter!!.loginCategory == 1
                || loginPresenter!!.loginCategory == 3) {
            // Numbers with country code 86 are stored without a prefix. For other countries the
            // "00" + code part is removed: code "44" with phone "00447700900123" gives
            // "7700900123".
            if ("86" == AccountManager.getInstance().countryCode) {
                loginKey = AccountManager.getInstance().phone
            } else {
                loginKey = AccountManager.getInstance().phone?.replace("00" + countryCode, "")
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
            val profile = AccountManager.getInstance()
            // Only categories 1 and 2 get a prefilled password. Other categories log in by code.
            if (profile.loginCategory == 1 || profile.loginCategory == 2) {
                val pwd = profile.password
                if (pwd != null && !pwd.isEmpty()) {
                    // A token credential is never shown in the field, but it is still set as the
                    // current md5 password.
                    if (!AccountManager.getInstance().isToken) {
                        findViewById<ClearEditText>(R.id.codeInput).setText(profile.password)
                    }
                    profile.setCurrentMd5Pwd(profile.password)
                    ViewUtils.gone(findViewById<ImageView>(R.id.displayHideSwitch))
                } else if (AccountManager.getInstance().server != null
                        && AccountManager.getInstance().server.enterpriseId != null) {
                    // saved phone numbers of other countries carry the "00" + country code prefix
                    val phonePrefix = if (countryCode.isNotEmpty() && countryCode != "86") "00" + countryCode else ""
                    // Only the first account that matches the current server's enterpriseId and
                    // the phone counts, and the loop stops there. If that account's saved password
                    // is invalid, nothing is filled, even when a later entry would match.
                    for (info in profile.accountInfos) {
                        // When the country is 86 or empty, phonePrefix is empty and only an exact
                        // phone match counts.
                        val samePhoneWithoutPrefix = if (phonePrefix.isNotEmpty()) loginKey == info.phone.replace(phonePrefix, "") else false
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
        // Opening the keyboard saves the current top margin in logoRotation and moves the area to
        // 40dp. Closing it restores the saved margin. A close with no preceding open restores 0.
        // logoRotation already holds pixels, so it is restored without conversion.
        getIBaseActivity().registerSoftKeyboardListener(object : SoftKeyboardListener {
            override fun softKeyboardClose() {
                // The server chooser returns only when the network is physically available and the
                // screen is not in AUTO_LOGIN mode.
                if (NetworkUtils.isNetWorkAvailableInPhysical()) {
                    if (!getCurrentMode().equals(LaunchModeEnum.AUTO_LOGIN.name)) {
                        ViewUtils.visible(findViewById<LinearLayout>(R.id.beep_choose_server_layout))
                    }
                }
                val lp = findViewById<LinearLayout>(R.id.ll_login_env).layoutParams as LinearLayout.LayoutParams
                Log.i(TAG, "current top is " + lp.topMargin + "***" + ViewUtils.dp2px(logoRotation, this@AKeyLauncherActivity))
                lp.topMargin = logoRotation.toInt()
                findViewById<LinearLayout>(R.id.ll_login_env).layoutParams = lp
                setSoftInputOpen(false)
            }

            override fun softKeyboardOpen() {
                // loginX is hidden only while loginLayout is showing.
                if (findViewById<View>(R.id.loginLayout).visibility == View.VISIBLE)
                    ViewUtils.gone(findViewById<TextView>(R.id.loginX))
                ViewUtils.gone(findViewById<LinearLayout>(R.id.beep_choose_server_layout))
                val lp = findViewById<LinearLayout>(R.id.ll_login_env).layoutParams as LinearLayout.LayoutParams
                logoRotation = lp.topMargin.toFloat()
                lp.topMargin = ViewUtils.dp2px(40.0f, this@AKeyLauncherActivity)
                findViewById<LinearLayout>(R.id.ll_login_env).layoutParams = lp
                setSoftInputOpen(true)
            }
        })
        val intent = Intent(context, WebViewActivity::class.java)
        findViewById<TextView>(R.id.tv_policy).setOnClickListener { onHelpIntentClick(intent, this, it) }
        findViewById<TextView>(R.id.tv_privacy).setOnClickListener { onContactIntentClick(intent, this, it) }

        // For languages other than Chinese, both privacy links move to a line below check_privacy.
        // tv_privacy_and sits right of the checkbox, and tv_privacy sits 5dp right of
        // tv_privacy_and.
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
        findViewById<TextView>(R.id.use_code).setOnClickListener { onResetToCategory3(this, it) }
        findViewById<TextView>(R.id.get_code_btn).setOnClickListener { onGetCodeClick(this, it) }
        findViewById<ClearEditText>(R.id.accountInput).setOnFocusChangeListener { v, hasFocus ->
            onCodeInputFocusChange(this, v, hasFocus)
        }
        findViewById<RelativeLayout>(R.id.contact_feedback).setOnClickListener { onManualLoginClick(this, it) }
        // When code_wrong_hint carries a TextView as its tag, every change to the hint text is
        // copied to that view.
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

}
