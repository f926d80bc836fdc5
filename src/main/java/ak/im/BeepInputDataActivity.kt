/*
 * Collects a password and nickname for a pending sign-up, registers the account and then asks for
 * an automatic login. Both input fields share one TextWatcher, which enables the continue button.
 * The continue button runs verifyPassword, which checks the password locally. When AccountManager
 * reports no SMS service, the request is first checked with verifySMSCodeForSignUp. Otherwise, or
 * once that check passes, register calls doRealSignUp. All steps read and update
 * AccountManager.getInstance().reqSignUpResult, so nothing is sent when it is null. The activity
 * is on the EventBus from onCreate to onDestroy, so a FinishActivityEvent closes it.
 */
package ak.im

import ak.im.sdk.manager.AKeyManager
import ak.im.sdk.manager.AccountManager
import ak.im.sdk.manager.ImageLoader
import ak.im.module.SignUpBuilder
import ak.im.ui.activity.SwipeBackActivity
import ak.im.ui.view.ClearEditText
import ak.im.uitls.AKTools
import ak.im.utils.AkeyChatUtils
import ak.im.utils.EventBusHelper
import ak.im.utils.Log
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import crypto.Md5Util
import events.LoginRequest
import g.FinishActivityEvent
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers
import network.NetworkUtils
import api.BaseResponse
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 输入密码和昵称的界面
 */
class BeepInputDataActivity : SwipeBackActivity() {

    private val TAG = "BeepInputDataActivity"

    /**
     * refreshServerInfo compares this with the current server's enterpriseName, so the logo and
     * label are redrawn only when that name changes.
     */
    private var enterpriseName = ""

    private fun initView() {
        val pwdEdit:ClearEditText = findViewById(R.id.codeInput)
        val displayPwdImg:ImageView = findViewById(R.id.displayHideSwitch)

        AKTools.addClickListenerForPasswordSwitch(pwdEdit, displayPwdImg)

        findViewById<TextView>(R.id.tv_title_back).setOnClickListener {
            onBackClicked(it)
        }

        // One watcher serves both fields, so an edit in either one recomputes the button state
        // from both fields' current text.
        val editListener = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }


            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                s ?: return
                // The button is enabled only when both fields are non-empty. For example, password
                // "a" with an empty nickname leaves it disabled. Whitespace counts as text here,
                // although register trims the nickname and shows nickname_not_null if nothing is
                // left.
                findViewById<TextView>(R.id.sign_continue).isEnabled =
                        ((findViewById<ClearEditText>(R.id.codeInput).text.isNotEmpty()
                                && findViewById<ClearEditText>(R.id.nickNameInput).text.isNotEmpty()))
            }


        }



        findViewById<ClearEditText>(R.id.codeInput).addTextChangedListener(editListener)
        findViewById<ClearEditText>(R.id.nickNameInput).addTextChangedListener(editListener)

        findViewById<TextView>(R.id.sign_continue).setOnClickListener {
            onContinueClicked(it)
        }

    }

    ///检查密码，并且开始注册和登陆
    private fun verifyPassword() {
        val pwd = findViewById<ClearEditText>(R.id.codeInput).text.toString().trim()
        // A positive result is treated as a string resource id for the error, which is shown under
        // the password field before returning.
        val errMsgId = AKTools.checkAKPwd(pwd)

        if (errMsgId > 0) {
            Log.w(TAG, "check password filed:${getString(errMsgId)}")
            findViewById<TextView>(R.id.error_pwd).text = getString(errMsgId)
            return
        }

        iBaseActivity.showPGDialog("")

        // With no SMS service, the pending request's reqId is sent with a fixed code string, and
        // register runs only after a returnCode of 0. With SMS service, the password is stored and
        // register runs directly.
        if (!AccountManager.isSupportSmsService()) {
            val account = AccountManager.getInstance().reqSignUpResult
            if (account != null) {
                // The request runs on the io scheduler and its results arrive on the main thread,
                // because both callbacks write to views.
                AccountManager.getInstance().verifySMSCodeForSignUp(account.reqId, "1024")
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            onPasswordVerified(pwd,it)
                        }, { e ->
                            onPasswordVerifyFailed(e)
                        })

            }

        } else {

            AccountManager.getInstance().reqSignUpResult?.password = pwd
            iBaseActivity.dismissPGDialog()
            register()
        }
    }


    private fun onPasswordVerified(pwd: String,it: BaseResponse) {
        iBaseActivity.dismissPGDialog()
        // A returnCode of 0 means success. Any other code shows the server's description under the
        // password field.
        if (it.returnCode == 0) {
            //如果检验密码返回成功，则可以开始注册和登陆
            AccountManager.getInstance().reqSignUpResult?.password = pwd
            register()
        } else {
            findViewById<TextView>(R.id.error_pwd).text = it.description
        }
    }

    private fun onPasswordVerifyFailed(e: Throwable) {
        iBaseActivity.dismissPGDialog()
        Log.d(TAG, "verifySMSCodeForSignUp failed")
        findViewById<TextView>(R.id.error_pwd).text = e.message
    }

    private fun onBackClicked(v: View?) {
        finish()
    }

    private fun onContinueClicked(v: View?) {
        verifyPassword()
    }

    private fun onSignUpSucceeded(it: BaseResponse) {
        if (it.returnCode == 0) {
            // finish only schedules closing, so the credential saving below still runs.
            finish()

            val account = AccountManager.getInstance().reqSignUpResult
            if (account != null) {
                // The password is saved twice, as an MD5 hash and as a public-key-encrypted form.
                // The phone number becomes the login key, and a LoginRequest tagged
                // auto_login_after_sign_up is posted.
                val md5 = Md5Util.MD5Encode(account.password)
                val encrypt = AKeyManager.getInstance().encryptPasswordByPublicKey(account.password)
                AccountManager.getInstance().savePassword(md5, encrypt)
                AccountManager.getInstance().loginKey = account.phone
                EventBusHelper.sendEvent(LoginRequest("auto_login_after_sign_up"))
            }


        } else {
            Log.w(TAG, "check error:${it.description}")
            findViewById<TextView>(R.id.error_name).text = it.description
        }
    }

    private fun onSignUpFailed(e: Throwable) {
        Log.w(TAG, "check error message:${e.message}")
        AkeyChatUtils.logException(e)
        // Sign-up errors appear under the nickname field, not the password field.
        findViewById<TextView>(R.id.error_name).text = e.message

    }

    /**
     * This is called from map before observeOn, so it runs on the io thread. It stores userName
     * and phone only for returnCode 0 and passes the response through unchanged.
     */
    private fun saveSignUpUser(it: BaseResponse): BaseResponse {
        if (it.returnCode == 0) {
            val account = AccountManager.getInstance().reqSignUpResult
            if (account != null) {
                AccountManager.getInstance().username = account.userName
                AccountManager.getInstance().phone = account.phone
            }
        }

        return it
    }

    private fun refreshServerInfo() {
        // With no server set, the header is left as it is.
        val server = AccountManager.getInstance().server ?: return
        if (server.enterpriseName != enterpriseName) {
            //没有更新之前
            ImageLoader.getInstance().displayImage(server.enterpriseLogo, R.drawable.ic_default_server,
                    findViewById<ImageView>(R.id.server_name_img))
            findViewById<TextView>(R.id.server_name_txt).text = server.enterpriseId
            enterpriseName = server.enterpriseName
        }
    }

    //开始注册和登陆
    private fun register() {
        val nickName = findViewById<ClearEditText>(R.id.nickNameInput).text.toString().trim()
        // A trimmed nickname that is empty shows an error and sends no request.
        if (nickName.isEmpty()) {
            findViewById<TextView>(R.id.error_name).text = getString(R.string.nickname_not_null)
        } else {

            // Without a physical network, the error shows under the nickname field and nothing is
            // sent.
            if (!NetworkUtils.isNetWorkAvailableInPhysical()) {
                findViewById<TextView>(R.id.error_name).text = getString(R.string.have_not_accessiable_network)
                return
            }
            // This reads the same nickNameInput view again, so weChatNickName carries the same
            // trimmed nickname text.
            val wechatNickName = findViewById<EditText>(R.id.nickNameInput)?.text.toString().trim()
            val account = AccountManager.getInstance().reqSignUpResult
            if (account != null) {
                account.nickname = nickName

                AccountManager.getInstance().setPhone(account.phone)

                //注册新用户
                AccountManager.getInstance().doRealSignUp(SignUpBuilder().apply {
                                                                        reqId = account.reqId
                                                                        password = account.password
                                                                        userName = account.userName
                                                                        nickname = account.nickname
                                                                        // Element 0 becomes keydata and element 1 becomes
                                                                        // sn. An array shorter than two elements throws
                                                                        // here, inside the builder block.
                                                                        var aKeyInfos = AKeyManager.getInstance().bindingAkeyWhenSignUp()

                                                                        keydata = aKeyInfos[0]
                                                                        sn = aKeyInfos[1]
                                                                        emailAddress = ""
                                                                        weChatNickName = wechatNickName
                                                                        bdsId = ""
                                                                        thurayaId = ""
                                                                        whatsAppId = ""
                }
                ).map { saveSignUpUser(it) }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .`as`(bindAutoDispose())
                        .subscribe({
                            onSignUpSucceeded(it)
                        }, { e ->
                            onSignUpFailed(e)
                        })
            }


        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_beep_input_data)
        // Registered here and unregistered in onDestroy, so FinishActivityEvent reaches only a
        // live instance.
        EventBusHelper.register(this)
        initView()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: FinishActivityEvent) {
        finish()
    }

    override fun onResume() {
        super.onResume()
        // Refreshing on every resume shows a server change made while this screen was in the
        // background.
        refreshServerInfo()
    }


}
