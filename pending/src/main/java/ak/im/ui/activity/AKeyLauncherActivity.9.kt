package ak.im.ui.activity

import ak.application.AKApplication
import ak.im.module.AccountInfo
import ak.im.module.RequestSignUpResult
import ak.im.sdk.manager.AccountManager
import ak.im.ui.view.AccountListAdapter
import ak.im.ui.view.ClearEditText
import ak.im.uitls.AKCCheckPoint
import ak.im.utils.Log
import ak.smack.AKLoginException
import ak.view.AKeyDialog
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Handler
import android.provider.Settings
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import com.alibaba.fastjson.JSON
import utils.ViewUtils
import callback.ActivityCallback
import res.R
import java.util.ArrayList
import java.util.HashMap
import disposable.DisposableHolder
import host.BaseActivityHost
import presenter.LoginPresenter

@SuppressLint("HandlerLeak")
class AKeyLauncherActivity: OldActivity(), ActivityCallback, BaseActivityHost {

    private var loginPresenter: LoginPresenter? = null
    private var confirmDialog: AKeyDialog? = null
    var dialog: AKeyDialog? = null
    private var bindDeviceDialog: AKeyDialog? = null
    private var akeyDialog: AKeyDialog? = null
    private var accountListAdapter: AccountListAdapter? = null
    private var popupWindow: PopupWindow? = null
    private val accountInfos: ArrayList<AccountInfo> = ArrayList()

    private lateinit var disposables: DisposableHolder

    /**
     * The dialog is created once and reused; only the tip text changes between calls, and both
     * buttons only dismiss it.
     */
    override fun showBindDialog(tip:String?) {
        if(bindDeviceDialog == null){
            bindDeviceDialog = AKeyDialog(this)
            bindDeviceDialog!!.setCanceledOnTouchOutside(false)
            bindDeviceDialog!!.setPositiveButton(getString(R.string.login_failed_hint_15)) {
                bindDeviceDialog!!.dismiss()
            }
            bindDeviceDialog!!.setNegativeButton(getString(R.string.login_failed_hint_14)) {
                bindDeviceDialog!!.dismiss()
            }
        }
        bindDeviceDialog!!.setTip(tip)
        bindDeviceDialog!!.show()

    }
    /**
     * Switches to the login_4_btn mode first, then replaces any open confirmDialog so only one
     * feedback dialog exists at a time.
     */
    fun showCodeVertifyForFeedBack() {
        val fourValuesButton = findViewById<RelativeLayout>(R.id.login_4_btn)
        fourValuesButton.performClick()
        confirmDialog?.dismiss()
        confirmDialog = AKeyDialog(this)
        val feedbackCodeView = layoutInflater.inflate(R.layout.feedback_code_login, null)
        val accountInput = feedbackCodeView.findViewById<TextView>(R.id.accountInput)
        val getCodeBtn = feedbackCodeView.findViewById<TextView>(R.id.get_code_btn)
        val codeLogView = feedbackCodeView.findViewById<TextView>(R.id.codeInput)
        val country = feedbackCodeView.findViewById<TextView>(R.id.countryCodeTV)
        // Account and country code are copied from the main screen, and the account field is
        // locked so the code is requested for that same number.
        accountInput.text = findViewById<ClearEditText>(R.id.accountInput).text
        accountInput.isEnabled = false
        country.text = findViewById<TextView>(R.id.countryCodeTV).text
        val wrongHint = feedbackCodeView.findViewById<TextView>(R.id.wrong_hint)
        wrongHint.addTextChangedListener(WrongHintWatcher(wrongHint))
        getCodeBtn.setOnClickListener {
            if (TextUtils.isEmpty(accountInput.text.toString().replace(" ", ""))) {
                getIBaseActivity().showToast(R.string.account_empty)
                return@setOnClickListener
            }
            val phone = accountInput.text.toString().replace(" ", "")
            // Spaces are stripped before use. The third argument is true when c2 is empty or
            // equals this phone.
            loginPresenter!!.getVerifyCode(this,getCodeBtn, TextUtils.isEmpty(AccountManager.getInstance().c2) || AccountManager.getInstance().c2.equals(phone),phone,
                findViewById<TextView>(R.id.countryCodeTV).text.toString(),"1",wrongHint)
        }
        confirmDialog?.setContentView(feedbackCodeView)
        confirmDialog?.setPositiveButton(getString(R.string.feedback_verify)) {
            val codLog = codeLogView.text.toString().replace(" ", "")
            val phone = accountInput.text.toString().replace(" ", "")
            loginPresenter!!.doOneKeyLogin(this,phone,findViewById<TextView>(R.id.countryCodeTV).text.toString(),codLog)
        }
        // Runs on every dismiss, including Cancel. It returns the screen to the login_2_btn mode
        // and clears the account input.
        confirmDialog?.setOnDismissListener {
            findViewById<RelativeLayout>(R.id.login_2_btn)!!.performClick()
            findViewById<ClearEditText>(R.id.accountInput).editText!!.setText("")
        }
        confirmDialog?.setNegativeButton(getString(R.string.cancel)) {
            confirmDialog?.dismiss()
        }
        confirmDialog?.setCanceledOnTouchOutside(false)
        confirmDialog?.show()
        // This is the activity's window, not the dialog's, so the activity background becomes
        // transparent.
        val window = window
        window?.setBackgroundDrawableResource(android.R.color.transparent)
    }
    /**
     * The phone is read before the alert opens, so the check after deletion uses the value typed
     * when the dialog was shown.
     */
    fun showDialog(adapter: BaseAdapter, position: Int) {
        val phone = findViewById<ClearEditText>(R.id.accountInput).text.toString().replace(" ", "")
        getIBaseActivity().showAlertDialog(getString(R.string.account_delete_dialog), getString(R.string.delete), getString(R.string.cancel),{
            // The deletion is made on a copy of the manager's list, and the copy is saved back.
            // The same position is then removed from the local list that feeds the popup.
            val newList = ArrayList(AccountManager.getInstance().getAccountInfos())
            newList.removeAt(position)
            AccountManager.getInstance().updateAccountInfos(newList)
            accountInfos.removeAt(position)
            adapter.notifyDataSetChanged()
            // If the typed phone is the user's own and no entries remain, the popup closes and
            // history selection runs after 300 ms. Otherwise the popup is rebuilt after 300 ms.
            if (phone == AccountManager.getInstance().userPhone && accountInfos.isEmpty()) {
                popupWindow?.dismiss()
                Handler().postDelayed({selectHistoryAccount()}, 300)
            } else {
                findViewById<View>(R.id.popu_line)?.requestFocus()
                Handler().postDelayed({showPopuWindow()}, 300)
            }
        },{
            getIBaseActivity().dismissAlertDialog()
        })
    }
    override fun showLoginResultDialog(res: String, errorCode: Int) {
        // For one-key login, every code except 62 clears c2. Every code except 62 and 1005 is also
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
        // Code 44 is shown inline under the code field instead of in a dialog.
        if (44 == errorCode) {
            findViewById<TextView>(R.id.code_wrong_hint).text = res
        } else if (errorCode == 1001) {
            getIBaseActivity().showAlertDialog(res,getString(R.string.go_setting),getString(R.string.cancel),{
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                val uri = Uri.fromParts("package", packageName, null)
                intent.data = uri
                // Opens this app's system details page with request code 1111.
                startActivityForResult(intent,1111)
                getIBaseActivity().dismissAlertDialog()
            },{
                getIBaseActivity().dismissAlertDialog()
            })
        } else if (errorCode == 21) {
            getIBaseActivity().showAlertDialog(res,getString(R.string.research),getString(R.string.cancel),{
                getIBaseActivity().dismissAlertDialog()
                val phone = findViewById<ClearEditText>(R.id.accountInput).text.toString().replace(" ", "")
                // The third argument is true only when c2 is non-empty and equals the phone. This
                // differs from the check in the feedback dialog. No wrong-hint view is passed
                // here.
                loginPresenter!!.getVerifyCode(this,
                    findViewById(R.id.get_code_btn),
                    !(phone != AccountManager.getInstance().c2 || TextUtils.isEmpty(AccountManager.getInstance().c2)),phone,findViewById<TextView>(R.id.countryCodeTV).text.toString(),"1",null)
                findViewById<RelativeLayout>(R.id.login_4_btn)!!.performClick()
            },{getIBaseActivity().dismissAlertDialog()})
        } else if (1004 == errorCode) {
            getIBaseActivity().showAlertDialog(res,getString(R.string.search_again),getString(R.string.cancel),{
                getIBaseActivity().dismissAlertDialog()
                findViewById<RelativeLayout>(R.id.login_3_btn)!!.performClick()
            },{
                getIBaseActivity().dismissAlertDialog()
            })
        } else if (62 == errorCode) {
            if (dialog != null) {
                dialog!!.dismiss()
            }
            // Recover only dismisses. Cancel also saves a temporary account.
            dialog = AKeyDialog(this)
            dialog!!.setCanceledOnTouchOutside(false)
            dialog!!.setPositiveButton(getString(R.string.recover_account)) { dialog!!.dismiss() }
            dialog!!.setNegativeButton(getString(R.string.cancel)) {
                dialog!!.dismiss()
                AccountManager.getInstance().saveTemporaryAccount()
            }
            dialog!!.setTip(res)
            dialog!!.show()
        } else {
            if (errorCode == 1005) {
                // res must be JSON with "reqid" and "username". The check throws
                // IllegalStateException when the manager's phone is empty, after parsing has
                // already run.
                val json = JSON.parseObject(res)
                val result = RequestSignUpResult()
                check(!TextUtils.isEmpty(AccountManager.getInstance().phone)) { "check AppConfigManager.getInstance().phone" }
                val reqId = json.getString("reqid")
                result.reqId = reqId
                val userName = json.getString("username")
                result.userName = userName
                val phone = AccountManager.getInstance().phone
                result.phone = phone
                AccountManager.getInstance().reqSignUpResult = result
                startActivity(Intent(this,BoxTalkRegisterPwdActivity::class.java))
            } else {
                // Codes 22 and 23 make the positive button send the LOGIN_ACTION broadcast before
                // dismissing.
                var dismiss = false
                if (errorCode == 23
                    || errorCode == 22){
                    dismiss = true
                }
                if (errorCode == 23) {
                    akeyDialog?.dismiss()
                }
                // Label: 22, 23 or 34 give "know", 48 gives code_login_13, and anything else gives
                // "ensure".
                var buttonText: String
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
                    // For 48 the positive button retries one-key login. Cancel clears the stored
                    // oneCode.
                    if (errorCode == 48) {
                        val oneCode = AccountManager.getInstance().oneCode
                        AccountManager.getInstance().setOneCode(oneCode)
                        dialog!!.dismiss()
                        oneKeyLogin()
                    } else {
                        if (dismiss) {
                            val intent = Intent()
                            intent.setAction(AccountManager.LOGIN_ACTION)
                            sendBroadcast(intent)
                        }
                        dialog!!.dismiss()
                    }
                }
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
    /**
     * Unlike showLoginResultDialog, every code is logged here without the message text.
     */
    override fun showLoginResultDialogHasDetailErrorInfo(e: AKLoginException, errorCode: Int) {
        if (AccountManager.getInstance().isOneKeyLogin) {
            val hashMap = HashMap<String,String>()
            hashMap["e"] = "1"
            hashMap["res"] = "$errorCode"
            AKCCheckPoint.aliyunLog(hashMap,AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_LOGIN_TYPE.value)
        }
        val isAlertCode = errorCode == 32 || errorCode == 31
        val isVipCode = errorCode == 401 || errorCode == 5 || errorCode == 24
        // Login categories 3 and 4 are the ones that show an SMS code button, so it is reset on
        // codes 31 and 32.
        val isCodeHint = loginPresenter!!.getLoginCategory() == 4 || loginPresenter!!.getLoginCategory() == 3
        if (isAlertCode && isCodeHint)  {
            val text = findViewById<TextView>(R.id.get_code_btn)
            resetSmsCodeButton(text)
        }
        dialog = AKeyDialog(this)
        dialog!!.setCanceledOnTouchOutside(false)
        if (isAlertCode) {
            // With no remark, des is shown as a plain tip. With a remark, des becomes the title
            // and the remark the message.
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
                // The positive button offers the other login style: from code login to password,
                // or from password to code login.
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
        // Original codes 64 to 66 with feedback support: the password is kept in originPass before
        // it is cleared from memory and preferences.
        if (e.origErrorCode in 64..66 && AccountManager.getInstance().supportFeedback()) {
            val originPass = AccountManager.getInstance().password
            // In password mode, an empty code field is refilled with the old password so it is not
            // lost from the screen.
            if (!isCodeLoginType()) {
                val codeInputStr = findViewById<ClearEditText>(R.id.codeInput)!!.text
                if (codeInputStr == null || codeInputStr.isEmpty()) {
                    findViewById<ClearEditText>(R.id.codeInput)!!.setText(originPass)
                }
            }
            AccountManager.getInstance().password = null
            AccountManager.getInstance().clearPwdInSharedPref()
            Log.i(TAG,"clear pwd")
            // These buttons are set after the branches above.
            dialog!!.setNegativeButton(getString(R.string.feedback_know)) { dialog!!.dismiss() }
            dialog!!.setPositiveButton(getString(R.string.feedback_contact)) {
                // c2 is copied in first and then cleared. A non-empty originPass is written
                // afterwards, so the password wins when both exist.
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
    /**
     * login_1_btn follows the show flag. Buttons 2 to 4 are all shown first, then one is hidden:
     * type 2 hides 3, 1 hides 2, 3 hides 4, and other types hide none.
     */
    fun showLoginTypeBtn(loginType: Int, show: Boolean) {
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
        // Runs last, after the visibility changes above.
        customizedUi()
    }

    fun showNormalLogin() {
        disableLoginView()
        getIBaseActivity().closeInput()
        displayLoginAnimation()
    }
    /**
     * Without a server id no popup is shown, and any popup already open stays open.
     */
    fun showPopuWindow() {
        val inputNumber = findViewById<ClearEditText>(R.id.accountInput)!!.text?.toString() ?: ""
        val serverId = AccountManager.getInstance().getServerId()
        if (serverId == null || serverId.length == 0) {
            return
        }
        if (popupWindow != null) {
            popupWindow!!.dismiss()
        }
        // The list is rebuilt from scratch on each call. Only accounts of the current server's
        // enterprise are kept.
        accountInfos!!.clear()
        for (accountInfo in AccountManager.getInstance().accountInfos) {
            if (AccountManager.getInstance().server != null
                && AccountManager.getInstance().server
                    .enterpriseId == accountInfo.ent.enterpriseId
            ) {
                // Categories 1 and 3 list phone accounts only; other categories list non-phone
                // accounts only. Matching is by prefix, so empty input lists every account.
                val isPhoneInput = loginPresenter!!.getLoginCategory() == 1 || loginPresenter!!.getLoginCategory() == 3
                if (isPhoneInput) {
                    if (accountInfo.isUserPhone) {
                        // strip the "00" + country code prefix from foreign numbers
                        if (!TextUtils.isEmpty(accountInfo.countryCode) && accountInfo.countryCode != "86"
                            && accountInfo.getPhone().startsWith("00" + accountInfo.countryCode)) {
                            // Example: country code "44" and phone "0044123" give "123". This
                            // rewrites the phone on the manager's own objects, so it stays
                            // stripped later.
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
        // With no match nothing is shown, and the previous popup has already been dismissed.
        if (accountInfos!!.size == 0) {
            return
        }
        val linearLayout = LinearLayout(this)
        val contentView = View.inflate(this, R.layout.popu_account,linearLayout)
        accountListAdapter = AccountListAdapter(accountInfos, this)
        val accountList = contentView.findViewById<View>(R.id.account_list) as ListView
        accountList!!.setAdapter(accountListAdapter)
        // Fills the account field with the chosen phone and moves focus to the code field.
        accountList!!.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            findViewById<ClearEditText>(R.id.accountInput)!!.setText(accountInfos!![position].phone)
            findViewById<ClearEditText>(R.id.codeInput).requestFocus()
            popupWindow!!.dismiss()
        }
        // fixed height once the list holds more than five accounts
        var popupHeight = ViewGroup.LayoutParams.WRAP_CONTENT
        if (accountInfos!!.size > 5) {
            // PopupWindow takes the height in pixels, so this is 900 px. The width is 274 dp
            // converted to pixels.
            popupHeight = 900
        }
        popupWindow = PopupWindow(contentView, ViewUtils.dp2px(274f, this), popupHeight)
        popupWindow!!.isTouchable = true
        popupWindow!!.setBackgroundDrawable(ColorDrawable(Color.WHITE))
        popupWindow!!.elevation = 20f.toFloat()
        // Records when the popup closed in popupWindowCreateTime.
        popupWindow!!.setOnDismissListener { popupWindowCreateTime = System.currentTimeMillis() }
        // A failure to anchor the popup is logged and swallowed, so the popup simply does not
        // appear.
        try {
            popupWindow!!.showAsDropDown(findViewById<LinearLayout>(R.id.popu_line), 0, 0, Gravity.END)
        } catch (e: Throwable) {
            e.printStackTrace()
            Log.e(TAG,"showAsDropDown failed is " + e.message)
        }
        popupWindow!!.animationStyle = 0
    }

    companion object {
        private val TAG: String = AKeyLauncherActivity::class.java.simpleName

        var mainActivityCreateTime: Long = 0
    }
}
