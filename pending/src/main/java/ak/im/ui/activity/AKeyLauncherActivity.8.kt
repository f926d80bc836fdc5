package ak.im.ui.activity

import ak.application.AKApplication
import ak.im.modules.launch.LaunchModeEnum
import ak.im.sdk.manager.AccountManager
import ak.im.sdk.manager.ImageLoader
import ak.im.sdk.manager.SessionManager
import ak.im.sdk.manager.UserManager
import ak.im.ui.view.AccountListAdapter
import ak.im.ui.view.ClearEditText
import ak.im.uitls.AKCAppConfiguration
import ak.im.uitls.AKCCheckPoint
import ak.im.utils.Log
import ak.view.AKeyDialog
import ak.view.CircleImageView
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.model.TokenRet
import extensions.gone
import extensions.visible
import callback.ActivityCallback
import res.DrawableRes
import res.IdRes
import res.StringRes
import disposable.Disposable
import holder.DisposableHolder
import host.BaseActivityHost
import presenter.LoginPresenter

@SuppressLint("HandlerLeak")
class AKeyLauncherActivity : OldActivity(), ActivityCallback, BaseActivityHost {
	//用于记录当前界面状态
	var currentMode: String = "normalLogin"
	var currentServer = ""
	var needQueryWritePermission = false
	var currentLoginAkey: String = ""
	private var accountInputWatcher: TextWatcher? = null
	var toAkey: Boolean = false
	private var loginPresenter: LoginPresenter? = null
	private val disposables: DisposableHolder = DisposableHolder()
	var codeInputListener: TextWatcher? = null
	var verify_code: View? = null
	var verify_show = false
	var popupWindow: PopupWindow? = null
	var privacyPopupwindow: PopupWindow? = null
	var alertDialog: AKeyDialog? = null
	var feedbackCodeDialog: AKeyDialog? = null
	var popuAccountListAdapter: AccountListAdapter? = null
	var timerForCheckOneKeyLogin: Disposable? = null
	var dialog: Dialog? = null
	private var authHelper: PhoneNumberAuthHelper? = null
	private val accountInputFilter: InputFilter
	var netWorkAvailableInPhysical = false
	var softInputOpen = false
	var oldLoginType = 0

	override fun onResume() {
		super.onResume()
		Log.i(TAG, "testlwx $needQueryWritePermission")
		if (needQueryWritePermission) {
			showPermissionRequest()
		}
		// Set after the check, so the first resume never shows the permission request and every
		// later resume does.
		needQueryWritePermission = true
		val server = AccountManager.getInstance().server
		if (server != null) {
			Log.i(TAG, "serverInfo.enterpriseLogo " + server.enterpriseLogo)
			ImageLoader.getInstance().displayLogoImage(server.enterpriseLogo, DrawableRes.ic_default_server, findViewById<CircleImageView>(IdRes.server_name_img))
			// Returning here also skips the mode reset, country code, hint clearing and feedback
			// refresh below.
			if (server.enterpriseId == currentServer && (findViewById<TextView>(IdRes.server_name_txt).text == AccountManager.getInstance().server.userInput)) {
				return
			} else {
				// The user's own server input is shown when present; the enterprise id is shown
				// otherwise.
				findViewById<TextView>(IdRes.server_name_txt).text = if (AccountManager.getInstance().server.userInput.isNullOrEmpty())
					server.enterpriseId else AccountManager.getInstance().server.userInput
			}
		}
		// An auto login in progress keeps its mode instead of being reset.
		if (netWorkAvailableInPhysical && currentMode != LaunchModeEnum.AUTO_LOGIN.name) {
			setCurrentMode(LaunchModeEnum.HAS_INFO)
		}
		if (!AccountManager.getInstance().getCountryCode().isNullOrEmpty())
			setCountryCode(AccountManager.getInstance().getCountryCode())
		findViewById<TextView>(IdRes.phone_empty_hint).gone()
		findViewById<TextView>(IdRes.code_wrong_hint).text = ""
		if (AccountManager.getInstance().isLoginByFeedBack() && !AccountManager.getInstance().getPassword().isNullOrEmpty())
			findViewById<RelativeLayout>(IdRes.contact_feedback).visible()
		if (!AccountManager.getInstance().supportFeedback())
			findViewById<RelativeLayout>(IdRes.contact_feedback).gone()
		refreshFeedbackView()
	}

	fun onTokenFailed(s: String) {
		authHelper?.hideLoginLoading()
		// The toast appears only when f2 was set. f2 is then cleared, so a repeated failure does
		// not show it again.
		if (AccountManager.getInstance().f2) {
			iBaseActivity.showToast(getString(StringRes.use_other_type))
		}
		AccountManager.getInstance().f2 = false
		//授权页消失
		authHelper?.quitLoginPage()
		Log.i("OneKeyLogin", "error s is $s")
	}

	fun onTokenSuccess(s: String) {
		// f2 is cleared on every token callback, whatever the code.
		AccountManager.getInstance().f2 = false
		authHelper?.hideLoginLoading()
		try {
			val tokenRet = TokenRet.fromJson(s)
			when {
				"600001" == tokenRet.code -> {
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
					// The token is stored before the page closes and login starts with the one-key
					// type.
					AccountManager.getInstance().c2 = tokenRet.token
					//授权页消失
					authHelper?.quitLoginPage()
					updateLoginType(3)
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

	companion object {
		private val TAG: String = AKeyLauncherActivity::class.java.simpleName
		var mainActivityCreateTime: Long = 0
	}

	/**
	 * Fills the password only from the first saved non-token account of the current enterprise
	 * whose akey or phone equals the typed account, and only for login categories 1 and 2. An
	 * empty account fills nothing.
	 */
	fun putPwdWhenChangeLoginType() {
		val phoneEt = getTrimmedAccount()
		for (i in AccountManager.getInstance().accountInfos) {
			if (AccountManager.getInstance().server != null && AccountManager.getInstance().server.enterpriseId == i.ent.enterpriseId &&
					(loginPresenter!!.getLoginCategory() == 1 ||
							loginPresenter!!.getLoginCategory() == 2)) {
				Log.i("lwxtoken1", i.phone + " is token " + i.isToken)
				if (phoneEt.length > 0 && !i.isToken) {
					Log.i("lwxtoken", i.phone + " is token " + i.isToken)
					if (phoneEt == i.akey || phoneEt == i.phone) {
						findViewById<ClearEditText>(IdRes.codeInput).setText(i.pwd)
						break
					}
				}
			}
		}
	}

	override fun quiteFeedbackRestart() {
		iBaseActivity.showAlertDialog(getString(StringRes.feedback_restart),
				getString(StringRes.know),
				getString(StringRes.cancel), onLogoutClick@{ _ ->
			finish()
			// The flags are reset after finish() and before this launcher is started again.
			AccountManager.getInstance().f2 = false
			AccountManager.getInstance().showFeedbackEntrance = false
			AccountManager.getInstance().isFeedback = false
			AccountManager.getInstance().setLoginByFeedBack(false)
			val intent = Intent(applicationContext, AKeyLauncherActivity::class.java)
			startActivity(intent)
		}, onIgnoreAlertClick@{ _ -> })
	}


	fun refreshFeedbackView() {
		// The feedback entry needs a saved password, feedback support and feedback login. The dot
		// shows only after a previous login, when that session has unread messages.
		if (!AccountManager.getInstance().getPassword().isNullOrEmpty() && AccountManager.getInstance().supportFeedback() && AccountManager.getInstance().isLoginByFeedBack()) {
			findViewById<RelativeLayout>(IdRes.contact_feedback).visible()
			if (AccountManager.getInstance().isLoginByFeedBack() && AKApplication.isAppHadLogin()) {
				val feedbackSession = SessionManager.getInstance().feedbackSessionMap
				val fsBean = feedbackSession[UserManager.getFeedBackWithByJid(
						UserManager.getFeedBackWithByJid("operator"))]
				if (fsBean != null && fsBean.feedbackSession != null && fsBean.unread > 0) {
					findViewById<ImageView>(IdRes.pop).visible()
				} else {
					findViewById<ImageView>(IdRes.pop).gone()
				}
			} else {
				findViewById<ImageView>(IdRes.pop).gone()
			}
			return
		} else
			findViewById<RelativeLayout>(IdRes.contact_feedback).gone()
	}

	override fun refreshViewWhenNetError() {
		findViewById<TextView>(IdRes.errorStateHint).text = resources.getString(StringRes.have_not_accessiable_network)
		setCurrentMode(LaunchModeEnum.NORMAL_ERROR)
	}

	override fun refreshViewWhenStartLogin(isAutoLogin: Boolean) {
		if (isAutoLogin)
			setCurrentMode(LaunchModeEnum.AUTO_LOGIN)
		else
			setCurrentMode(LaunchModeEnum.NORMAL_LOGIN)
	}

	override fun selectLoginCategory(loginTypeIndex: Int) {
		Log.i(TAG, "selectLoginCategory $loginTypeIndex")
		var loginTypeIndex = loginTypeIndex
		if (loginTypeIndex == 1) {
			changeToPwdLogin(loginTypeIndex)
		}
		// Types 3 and 4 switch to code login and then act as 1 and 2 for the rest of this method.
		if (3 == loginTypeIndex || 4 == loginTypeIndex) {
			findViewById<RelativeLayout>(IdRes.login_2_btn).visible()
			findViewById<RelativeLayout>(IdRes.login_3_btn).visible()
			findViewById<RelativeLayout>(IdRes.login_4_btn).gone()
			changeToCodeLogin(loginTypeIndex)
			loginTypeIndex = if (3 == loginTypeIndex) {
				1
			} else {
				2
			}
		}

		//这个是为了限制登录账号输入框的可输入内容为大小写字母和数字
		if (accountInputWatcher == null) {
			// Created once and reused; it is attached for type 2 and detached for type 1.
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

				// Runs only when the text grew, and checks only the inserted slice (start, start +
				// after), because a paste can add several characters at once. Inserting "c-d" into
				// "ab" gives slice "c-d"; the '-' fails, so the whole field reverts to "ab".
				override fun afterTextChanged(s: Editable?) {
					if (findViewById<ClearEditText>(IdRes.accountInput).isFocused)
						showPopuWindow()
					if (null != s && s.toString().length > beforeChar.length) {
						var tempEditChar = s.subSequence(startIndex, startIndex + length).toString()
						// '@', '_' and '.' are dropped from the slice before the check, so they
						// pass even though they are neither letters nor digits.
						if (tempEditChar.contains("@") || tempEditChar.contains("_") || tempEditChar.contains(".")) {
							tempEditChar = tempEditChar.replace("@", "").replace("_", "").replace(".", "")
						}
						//截取新加的字符，还真不一定只有一个新加的字符，比如直接把整段的文字拷贝过来也一样又可能。
						tempEditChar.forEach { c ->
							if (!Character.isLowerCase(c) &&
									!Character.isUpperCase(c) &&
									!Character.isDigit(c)) {
								//输入不合法，那么就回退。
								findViewById<ClearEditText>(IdRes.accountInput).setText(beforeChar)
								findViewById<ClearEditText>(IdRes.accountInput).setSelection(
										findViewById<ClearEditText>(IdRes.accountInput).length())
								return
							}
						}
					}
				}
			}
		}
		if (loginTypeIndex == 2) {
			changeToPwdLogin(loginTypeIndex)
			findViewById<ClearEditText>(IdRes.accountInput).filters = arrayOf<InputFilter>(InputFilter.LengthFilter(20))
			findViewById<ClearEditText>(IdRes.accountInput).addTextChangedListener(accountInputWatcher)
		} else {
			// Every type other than 2 gets the phone filters, including a length limit of 11.
			findViewById<ClearEditText>(IdRes.accountInput).filters = arrayOf<InputFilter>(accountInputFilter, InputFilter.LengthFilter(11))
		}
		if (1 == loginTypeIndex) {
			findViewById<TextView>(IdRes.count_title).text = getString(StringRes.mobile_no)
			findViewById<ClearEditText>(IdRes.accountInput).setHint(StringRes.input_username)
			findViewById<ClearEditText>(IdRes.accountInput).removeTextChangedListener(accountInputWatcher)
			// Setting the text back passes the existing content through the filters just assigned.
			findViewById<ClearEditText>(IdRes.accountInput).setText(findViewById<ClearEditText>(IdRes.accountInput).text)
			val s = findViewById<ClearEditText>(IdRes.accountInput).text.toString()
			if (s.isNotEmpty())
				// lastIndex puts the cursor before the last character: "123" gives position 2.
				findViewById<ClearEditText>(IdRes.accountInput).setSelection(
						findViewById<ClearEditText>(IdRes.accountInput).text.lastIndex)
			setCountryCodeVisible(true)
			findViewById<ClearEditText>(IdRes.accountInput).inputType = InputType.TYPE_CLASS_NUMBER
		} else {
			findViewById<TextView>(IdRes.count_title).text = getString(StringRes.asimid)
			findViewById<ClearEditText>(IdRes.accountInput).inputType = InputType.TYPE_CLASS_TEXT
			findViewById<ClearEditText>(IdRes.accountInput).setEms(20)
			findViewById<ClearEditText>(IdRes.accountInput).setHint(StringRes.pls_input_id)
			findViewById<ClearEditText>(IdRes.accountInput).setText(
					findViewById<ClearEditText>(IdRes.accountInput).text.toString().replace(" ", ""))//去除输入的所有空格
			setCountryCodeVisible(false)
		}
		if (loginTypeIndex == 1)
			setAccountInputForPhone()
		else if (loginTypeIndex == 2) {
			// An akey passed through setCurrentAkey wins, and getAkey() is used only when that is
			// empty.
			if (currentLoginAkey == null || currentLoginAkey.isEmpty()) {
				findViewById<TextView>(IdRes.accountInput)?.text = getAkey()
			} else {
				findViewById<TextView>(IdRes.accountInput)?.text = currentLoginAkey
			}
		}
		putPwdWhenChangeLoginType()
		customizedUi()
	}

	override fun setCountryCode(countryCode: String) {
		findViewById<TextView>(IdRes.countryCodeTV).text = "+$countryCode"
		// When the tag holds a TextView, it is kept showing the same "+code" text.
		if (findViewById<TextView>(IdRes.countryCodeTV).tag != null
				&& findViewById<TextView>(IdRes.countryCodeTV).tag is TextView) {
			(findViewById<TextView>(IdRes.countryCodeTV).tag as TextView).text = findViewById<TextView>(IdRes.countryCodeTV).text
		}
	}

	override fun setCurrentAkey(akey: String) {
		currentLoginAkey = akey
	}

	fun setAccountInputForPhone() {
		// For codes other than "86", a stored phone that begins with "00" plus the code has that
		// prefix removed: code "1" and phone "001555" give "555".
		val accountTxt = if ("86" != AccountManager.getInstance().getCountryCode()) {//国家code
			if (AccountManager.getInstance().getPhone().startsWith(
					"00" + AccountManager.getInstance().getCountryCode())) {//添加的账号本来就存在00 86这样的格式。
				AccountManager.getInstance().getPhone().substring(("00" + AccountManager.getInstance().getCountryCode()).length)
			} else
				AccountManager.getInstance().getPhone()
		} else
			AccountManager.getInstance().getPhone()
		findViewById<ClearEditText>(IdRes.accountInput).setText(accountTxt)
	}

	fun showBack() {
		// A missing server is checked as an empty enterprise id. The back button is only ever
		// shown here, never hidden.
		if (AKCAppConfiguration.canLoginByOneKey(if (AccountManager.getInstance().server == null) ""
				else AccountManager.getInstance().server.enterpriseId))
			findViewById<ImageView>(IdRes.back).visible()
	}

}
