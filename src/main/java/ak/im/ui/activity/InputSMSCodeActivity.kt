/*
 * Runs the SMS-code step of sign-up or password reset, choosing the branch from the mode checks
 * inherited from BaseInputActivity. It reads the pending request (reqSignUpResult or
 * getmReqsetPwdData) from the AccountManager singleton to get the phone and reqId, verifies the
 * typed code, and on returnCode 0 opens the password input screen. The resend button asks
 * AccountManager for a new code and restarts a 60-second countdown that keeps the button disabled.
 * timerDisposable and countdownSeconds are shared by startCountdown and stopCountdown, and every
 * restart calls stop before start so only one timer runs.
 */
package ak.im.ui.activity

import ak.im.R
import ak.im.module.AKHttpException
import ak.im.sdk.manager.AccountManager
import ak.im.ui.view.ClearEditText
import ak.im.utils.AkeyChatUtils
import ak.im.utils.FileUtil
import ak.im.utils.Log
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.flavor.isFlavor
import io.reactivex.Flowable
import com.jakewharton.rxbinding2.widget.RxTextView
import io.reactivex.disposables.Disposable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit
import io.reactivex.schedulers.Schedulers

class InputSMSCodeActivity : BaseInputActivity(){
    /**
     * Resolves the resource to text and routes it through hintError, so both error paths get the
     * same divider and keyboard handling.
     */
    override fun hintErrorRes(resId: Int) {
        hintError(getString(resId))
    }

    /**
     * An empty string means no error: in sign-up mode it resets the divider to gray, and it never
     * closes the keyboard. The hint view is made visible even for empty text, so onResume's
     * hintError("") leaves a blank but visible hint.
     */
    override fun hintError(str: String) {
        if (isSignUpMode()){
            if (str.isEmpty()){
                findViewById<View>(R.id.hintDivider).setBackgroundResource(R.color.gray_d8)

            }else{
                iBaseActivity.closeInput()
                findViewById<View>(R.id.hintDivider).setBackgroundResource(R.color.error_hint_red)
            }

        }else {
            if (str.isNotEmpty()) iBaseActivity.closeInput()
        }
        val hintTV = findViewById<TextView>(R.id.hintTV)
        hintTV?.let {
            it.text = str
            visible(it)
        }
    }

    /**
     * Holds the running countdown subscription; startCountdown replaces it, while stopCountdown
     * and onDestroy dispose it.
     */
    private var timerDisposable: Disposable ?= null
    /**
     * Passed to each resend request and incremented after every attempt, successful or failed; the
     * first resend from this screen sends 1, the next sends 2.
     */
    var smsSendCount = 1
    private var countdownSeconds = 60

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_input_sms_code)
        if (isFlavor("boxtalk")){
            findViewById<TextView>(R.id.tv_title_back).text = ""
        }
        // Resend handler; in reset mode a null getmReqsetPwdData makes the click do nothing.
        findViewById<TextView>(R.id.obtainSMSCode).setOnClickListener {
            if (isSignUpMode()) {
                val reqSignUpResult = AccountManager.getInstance().reqSignUpResult
                iBaseActivity.showPGDialog(R.string.please_wait)
                AccountManager.getInstance().getRequestIdBeforeSign(reqSignUpResult.phone, smsSendCount)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            // Keeps the phone on the new result, because on success that result
                            // replaces the stored one, and later resends and the sent hint read the
                            // phone from it.
                            it.phone = reqSignUpResult.phone
                            // Only a successful result replaces the stored one, so a failed resend
                            // keeps the previous reqId for verification.
                            if (it.returnCode == 0) AccountManager.getInstance().reqSignUpResult = it
                            smsSendCount++
                            iBaseActivity.dismissPGDialog()
                            // stopCountdown disposes any running timer before startCountdown
                            // begins a fresh 60 seconds; without it two timers would both
                            // decrement countdownSeconds.
                            if (it.returnCode == 0) {
                                stopCountdown()
                                startCountdown()
                                findViewById<TextView>(R.id.obtainSMSCode).isEnabled = false
                            } else {
                                findViewById<TextView>(R.id.obtainSMSCode).isEnabled = true
                                hintError(it.description)
                            }
                        }, {
                            // Failed attempts also advance the counter, so the next request
                            // carries a higher count even though no code was sent.
                            smsSendCount++
                            iBaseActivity.dismissPGDialog()
                            Log.d(TAG, "error is ${it.message}")
                            hintError(getString(R.string.net_err_op_failed))
                            findViewById<TextView>(R.id.obtainSMSCode).isEnabled = true
                        })
            } else if (isResetPwdMode()) {
                val resetPwdData = AccountManager.getInstance().getmReqsetPwdData()
                resetPwdData?.apply {
                    val phone = resetPwdData.phone
                    AccountManager.getInstance().getRequestAndSMSCodeForResetPwd(phone, smsSendCount)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({
                                smsSendCount++
                                updateResetPwdUi(it, false)
                                if (it.returnCode == 0) {
                                    stopCountdown()
                                    startCountdown()
                                }
                                iBaseActivity.dismissPGDialog()
                            }, {
                                smsSendCount++
                                iBaseActivity.dismissPGDialog()
                                Log.w(TAG, "check error:" + it.message)
                                // Server-side AKHttpException messages are shown as-is; any other
                                // failure shows the generic network error.
                                if (it is AKHttpException) {
                                    hintError(it.message!!)
                                } else {
                                    hintErrorRes(R.string.net_err_op_failed)
                                }
                            })
                }
            }
        }
        // The countdown starts on entry only when a pending request exists, because that request
        // means a code was already sent before this screen opened.
        if (isSignUpMode()) {
            if (AccountManager.getInstance().reqSignUpResult != null) {
                startCountdown()
            } else {
                Log.w(TAG, "result is null do not start timer down")
            }
        }else if (isResetPwdMode()){
            if (AccountManager.getInstance().getmReqsetPwdData() != null) {
                startCountdown()
            } else {
                Log.w(TAG, "result is null do not start timer down")
            }
        }
        // Runs after startCountdown, and the first decremented value arrives about one second
        // later, so the button first reads the resend text with 60, then 59.
        findViewById<TextView>(R.id.obtainSMSCode).text = getString(R.string.get_sms_again, countdownSeconds)
        // Disabling the button on tap blocks duplicate submissions; every success and error
        // callback below enables it again.
        findViewById<Button>(R.id.nextStep).setOnClickListener {
            findViewById<Button>(R.id.nextStep).isEnabled = false
            val code = findViewById<ClearEditText>(R.id.smsCodeInput).text.toString().trim()
            iBaseActivity.showPGDialog(R.string.please_wait)
            // Only checks the code against the stored reqId; the password is set on the next
            // screen.
            if (isSignUpMode()) {//注册
                val reqSignUpResult = AccountManager.getInstance().reqSignUpResult
                //仅验证用户输入的短信验证码
                AccountManager.getInstance().verifySMSCodeForSignUp(reqSignUpResult.reqId, code)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ response ->
                            iBaseActivity.dismissPGDialog()
                            findViewById<Button>(R.id.nextStep).isEnabled = true
                            if (response.returnCode == 0) {
                                //验证成功,输入密码
                                AkeyChatUtils.startInputPasswordActivity(iBaseActivity,mPurpose)
                            } else {
                                //验证失败,显示失败消息
                                hintError(response.description)
                            }
                        }, {
                            iBaseActivity.dismissPGDialog()
                            findViewById<Button>(R.id.nextStep).isEnabled = true
                            hintError(getString(R.string.net_err_op_failed))
                        })
            } else if (isResetPwdMode()) {//重设密码
                val data = AccountManager.getInstance().getmReqsetPwdData()
                data?.apply {
                    AccountManager.getInstance().verifySMSCodeForResetPwd(data.reqId, code)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({
                                iBaseActivity.dismissPGDialog()
                                findViewById<Button>(R.id.nextStep).isEnabled = true
                                if (it.returnCode == 0) {
                                    //验证成功,输入密码
                                    AkeyChatUtils.startInputPasswordActivity(iBaseActivity,mPurpose)
                                } else {
                                    //验证失败,显示失败消息
                                    hintError(it.description)
                                }
                            }, {
                                iBaseActivity.dismissPGDialog()
                                findViewById<Button>(R.id.nextStep).isEnabled = true
                                Log.w(TAG, "check error:" + it.message)
                                if (it is AKHttpException) {
                                    hintError(it.message!!)
                                } else {
                                    hintErrorRes(R.string.net_err_op_failed)
                                }
                            })
                }
            }
        }
        // Starts disabled; the watcher below enables it whenever the field is non-empty and
        // disables it when cleared.
        findViewById<Button>(R.id.nextStep).isEnabled = false
        findViewById<ClearEditText>(R.id.smsCodeInput).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                s?.let {
                    findViewById<Button>(R.id.nextStep).isEnabled = it.isNotEmpty()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        // The keyboard's Next action acts as a tap on nextStep, but only while it is enabled.
        // throttleFirst drops repeats inside the default click window, and addDisposable ties the
        // subscription to the base activity.
        addDisposable(RxTextView.editorActionEvents(findViewById<ClearEditText>(R.id.smsCodeInput))
                .throttleFirst(iBaseActivity.defaultClickEventResponseTime(), TimeUnit.MILLISECONDS)
                .subscribe {
                    if (it.actionId() == EditorInfo.IME_ACTION_NEXT && findViewById<Button>(R.id.nextStep).isEnabled) {
                        findViewById<Button>(R.id.nextStep).performClick()
                    }
                })
        // Shows which number the code went to, formatted from the stored country code and the
        // pending request's phone; without a pending request the hint keeps its layout text.
        if (isSignUpMode()){
            val result = AccountManager.getInstance().reqSignUpResult
            val code = AccountManager.getInstance().getCountryCode()
            if (result != null) findViewById<TextView>(R.id.smsSendHint).text = getString(R.string.sms_code_had_sent_hint,AkeyChatUtils.getDisplayPhone(code,result.phone))
        }else if(isResetPwdMode()){
            val reportReady = AccountManager.getInstance().getmReqsetPwdData()
            val code = AccountManager.getInstance().getCountryCode()
            if (reportReady != null) findViewById<TextView>(R.id.smsSendHint).text = getString(R.string.sms_code_had_sent_hint,AkeyChatUtils.getDisplayPhone(code,reportReady.phone))
        }
        // For non-Chinese UI languages the back layout stacks vertically.
        if (!FileUtil.currentLanguageIsChinese(this)) findViewById<LinearLayout>(R.id.layout_back).orientation = LinearLayout.VERTICAL
        // The hint link opens TipsActivity.
        findViewById<TextView>(R.id.code_hint).setOnClickListener {
            val intent = Intent(this, TipsActivity::class.java)
            startActivity(intent)
        }
    }


    /**
     * Stops the timer so its main-thread callback no longer touches this activity's views after
     * destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopCountdown()
    }

    /**
     * Clears any error each time the screen returns to the foreground, for example back from the
     * password or tips screen.
     */
    override fun onResume() {
        super.onResume()
        hintError("")
    }

    /**
     * Disables resend and restarts from 60; the caller must call stopCountdown first if a timer
     * may already be running.
     */
    private fun startCountdown() {
        countdownSeconds = 60
        findViewById<TextView>(R.id.obtainSMSCode).isEnabled = false
        timerDisposable = Flowable.interval(0L,1L,TimeUnit.SECONDS)
                .observeOn(Schedulers.io())
                .map {
                    // Each tick sleeps one second on the io thread and then pre-decrements, so the
                    // first value is 59 and the sixtieth is 0.
                    Thread.sleep(1000L)
                    return@map --countdownSeconds
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // At 0 the label returns to the plain get-code text, resend is enabled, and
                    // the subscription disposes itself.
                    if (it==0){
                        findViewById<TextView>(R.id.obtainSMSCode).text = getString(R.string.get_verify_code)
                        findViewById<TextView>(R.id.obtainSMSCode).isEnabled = true
                        stopCountdown()
                    }else{
                        findViewById<TextView>(R.id.obtainSMSCode).text = getString(R.string.get_sms_again,it)
                    }
                }
    }

    /**
     * Safe to call before any timer exists because of the null check. It also re-enables resend,
     * which startCountdown then disables again when both run in sequence.
     */
    private fun stopCountdown() {
        timerDisposable?.dispose()
        findViewById<TextView>(R.id.obtainSMSCode).text = getString(R.string.get_verify_code)
        findViewById<TextView>(R.id.obtainSMSCode).isEnabled = true
    }

    companion object {
        private const val TAG = "InputSMSCodeActivity"
    }
}
