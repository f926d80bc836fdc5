package ak.im.ui.activity

import ak.im.module.AccountInfo
import ak.im.module.UpdateBean
import ak.im.sdk.manager.AccountManager
import ak.im.sdk.manager.UpdateManager
import ak.im.ui.view.ClearEditText
import ak.im.utils.DateUtils
import ak.im.utils.Log
import ak.view.AKeyDialog
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.text.InputType
import android.text.TextUtils
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.PopupWindow
import h.ViewUtils
import h0.ActivityCallback
import j.DrawableRes
import j.IdRes
import java.util.ArrayList
import kd.DisposableHolder
import l.BaseActivityHost
import p0.LoginPresenter

// One-tap login screen: account selection, login mode switching and the update prompt.
@SuppressLint("HandlerLeak")
class AKeyLauncherActivity : OldActivity(), ActivityCallback, BaseActivityHost  {

	private var loginPresenter: LoginPresenter? = null
	private val disposableHolder = DisposableHolder()
	private var alertDialog: AKeyDialog? = null
	private var lastPhone: String = ""
	private var createTime: Long = 0

	private val accountInfos = ArrayList<AccountInfo>()


	private var popupWindow: PopupWindow? = null
	private var pendingIntent: Intent? = null

	private var backgroundLoaded: Boolean = false

	companion object {
		private val TAG = AKeyLauncherActivity::class.java.simpleName
		var mainActivityCreateTime: Long = 0

	}


	private fun onAccountItemClick(adapterView: AdapterView<*>, view: View, i: Int, l: Long) {
		val accountInfo = accountInfos[i]
		var countryCode = accountInfo.countryCode
		if (TextUtils.isEmpty(countryCode)) { // 没有国家区号时默认为86
			countryCode = "86"
		}
		Log.i("lwxcode", "selectedCountryCode is $countryCode+" + accountInfo.countryCode + "+")
		AccountManager.getInstance().countryCode = countryCode
		setCountryCode(countryCode)
		if (accountInfo.isUserPhone && countryCode != "86") {
			// Saved phone numbers may carry "00" plus the country code, which is stripped here for
			// non-86 phone accounts. For example, code "44" and phone "0044123" leaves "123". This
			// changes the entry in accountInfos itself.
			if (accountInfo.phone.startsWith("00$countryCode")) {
				val cutCountryCode = accountInfo.phone.substring("00$countryCode".length)
				accountInfo.phone = cutCountryCode

			}

		}

		// lastPhone only records non-phone login keys.
		if (!accountInfo.isUserPhone) {
			lastPhone = accountInfo.phone
		}
		findViewById<ClearEditText>(IdRes.accountInput).setText(accountInfo.phone)
		val accountManager = AccountManager.getInstance()
		accountManager.setPwdSaveValidDate(accountInfo.savePwdTag)
		accountManager.setPwdSetDate(accountInfo.savePwdData)
		accountManager.setAccountPwdTagWithData(accountInfo)
		accountManager.setToken(accountInfo.isToken)
		// The stored password is dropped when it has expired, was never saved with a valid date,
		// or the account logs in by token. The input and currentMd5Pwd then get an empty value.
		if (accountManager.isPwdInvalid || accountManager.pwdSaveValidDate == 0 || accountInfo.isToken) {
			accountInfo.pwd = ""
		}
		val codeInput = findViewById<ClearEditText>(IdRes.codeInput)
		codeInput.setText(accountInfo.pwd)
		// A prefilled password is masked by switching the input to password type.
		if (!accountInfo.pwd.isNullOrEmpty()) {
			findViewById<ImageView>(IdRes.displayHideSwitch).setImageResource(DrawableRes.ic_pwd_hide_gray)
			codeInput.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
		}


		accountManager.currentMd5Pwd = accountInfo.pwd
		accountManager.username = accountInfo.uName
		if (accountInfo.isUserPhone) {
			accountManager.phone = accountInfo.phone
		}else{
			accountManager.phone = ""
			accountManager.loginKey = accountInfo.phone
		}


		// The category is 2 for a non-phone account, 1 for a phone account and 3 for a phone
		// account with a token. The presenter must be set before any item click, or the `!!` calls
		// throw.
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
		ViewUtils.gone(findViewById<ImageView>(IdRes.displayHideSwitch))
		//消除下拉list
		popupWindow?.dismiss()
	}


	private fun onManualLoginClick(view: View) {


			loginPresenter?.startLogin("manual_login", 0, true)



	}

	private fun updateCreateTime() {
		createTime = DateUtils.getCurDateLong()
	}


	private fun hasAgreedPrivacy(): Boolean {
		return getSharedPreferences("agree_privacy", Context.MODE_PRIVATE).getBoolean("agree_privacy", false)
	}

	private fun dismissDialog(view: View) {
		alertDialog?.dismiss()
	}


	private fun showLogo() {
		// When a configured background is loaded, the logo layout stays hidden.
		if (backgroundLoaded) {
			Log.w(TAG, "use config bg dot display logo layout")
			return
		}

			ViewUtils.visible(findViewById<View>(IdRes.logoLayout))

	}


	private fun showUpdateDialog2(updateBean: UpdateBean?) {
		if (updateBean == null) {
			return
		}
		// The auto prompt shows only when an upgrade is flagged and hasShownAuto is still false.
		// It then sets the flag.
		if (updateBean.upgrade != 0 && !UpdateManager.getInstance().hasShownAuto) {
			updateDialog.init()
			UpdateManager.getInstance().hasShownAuto = true
		}

	}



}
