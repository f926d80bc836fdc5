/*
 * Collects a new password for either sign-up or password reset, checks it locally, then acts on
 * the screen's purpose. The Next button and the keyboard's Next action both run onNextClick. A
 * sign-up stores the password on AccountManager's pending sign-up request and opens profile input,
 * first verifying the request over the network when SMS service is unsupported. A reset sends the
 * password on an io thread and handles the reply on the main thread. hintError shows an error, or
 * clears it when given an empty string.
 */
package ak.im.ui.activity

import ak.im.module.ResetPwdData
import ak.im.sdk.manager.AccountManager
import ak.im.ui.view.ClearEditText
import ak.im.uitls.AKTools
import ak.im.utils.AkeyChatUtils
import ak.im.utils.Log
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import io.reactivex.schedulers.Schedulers
import com.jakewharton.rxbinding2.widget.RxTextView
import com.jakewharton.rxbinding2.widget.TextViewEditorActionEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import api.BaseResponse
import java.util.concurrent.TimeUnit
import ak.im.R

class InputPasswordActivity : BaseInputActivity(){
    /**
     * Turns a string resource id, such as the one checkAKPwd returns, into text for hintError.
     */
    override fun hintErrorById(rid: Int) {
        hintError(getString(rid))
    }

    /**
     * Only a non-empty message closes the keyboard. The empty string passed from onCreate,
     * onResume and text edits just blanks the hint text, and the view is still made visible.
     */
    override fun hintError(err: String) {
        if(err.isNotEmpty()){
            iBaseActivity.closeInput()
        }
        findViewById<TextView>(R.id.hintTV)?.let {
            it.text=err
            visible(it)
        }
    }
    companion object {
        private fun onNextClick(activity: InputPasswordActivity,v: View) {
            val pwd= activity.findViewById<ClearEditText>(R.id.codeInput).text.toString().trim()
            // A result of 0 means the password passed the check. A positive value is a string
            // resource id naming the problem, which hintErrorById turns into text.
            val  checkErr=AKTools.checkAKPwd(pwd)
            if(checkErr>0){
                Log.w("InputPhoneActivity","check password filed:"+activity.getString(checkErr))
                activity.hintErrorById(checkErr)
            }else{
                if(activity.isSignUpPurpose()){//注册时密码验证
                    // Without SMS service, the pending sign-up request is verified before the
                    // password is kept. If reqSignUpResult is null, nothing happens.
                    if(!AccountManager.isSupportSmsService()) {
                        val req=AccountManager.getInstance().reqSignUpResult
                        req?.let {
                            // The request runs on an io thread and its callbacks run on the main
                            // thread, so they can update views and start activities.
                            AccountManager.getInstance().verifySMSCodeForSignUp(it.reqId, "1024")
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({
                                    onSignUpVerified(activity,pwd, it)
                                },{
                                    activity.hintErrorById(R.string.net_err_op_failed)
                                })
                        }

                    }else{//设置密码
                        // With SMS service, the password is stored and the profile screen opens at
                        // once, with no network call.
                        AccountManager.getInstance().reqSignUpResult?.password=pwd
                        AkeyChatUtils.startInputProfilesActivity(activity.iBaseActivity,activity.getMPurpose())
                    }
                }else {
                    if(activity.isResetPwdPurpose()){//重设密码逻辑
                        // The progress dialog shown here is dismissed by both onResetPwdResult and
                        // onResetPwdError.
                        activity.iBaseActivity.showPGDialog(R.string.please_wait)
                        val data=AccountManager.getInstance().getmReqsetPwdData()
                        if(null!=data) {
                            AccountManager.getInstance().doResetPwd(data.reqId,pwd)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({
                                    onResetPwdResult(activity,it)
                                },{
                                    onResetPwdError(activity,it)
                                })
                        }
                    }
                }
            }
        }

        private fun onSignUpVerified(activity: InputPasswordActivity, pwd: String,
                             response: BaseResponse) {
            activity.iBaseActivity.dismissPGDialog()
            // A returnCode of 0 is success: the password is saved on the pending request and
            // profile input opens with the same purpose. Any other code shows the server's
            // description.
            if(response.returnCode==0){
                AccountManager.getInstance().reqSignUpResult?.password = pwd
                AkeyChatUtils.startInputProfilesActivity(activity.iBaseActivity,activity.getMPurpose())
            }else{
                activity.hintError(response.description!!)
            }
        }

        private fun onResetPwdResult(activity: InputPasswordActivity, data: ResetPwdData) {
            activity.iBaseActivity.dismissPGDialog()
            if(data.returnCode== 0){
                // Clears the cached password, then clears the pwd of the first saved account whose
                // phone matches the reset phone. The list is saved only when that phone is
                // non-empty.
                AccountManager.getInstance().password=""
                //根据手机号查询账户并修改密码
                val phone= AccountManager.getInstance().getmReqsetPwdData().phone
                if(phone.isNotEmpty()) {
                    for (accountInfo in AccountManager.getInstance().accountInfos) {
                        if(phone==accountInfo.phone){
                            accountInfo.pwd=""
                            break
                        }
                    }
                    AccountManager.getInstance().saveAccountInfos()
                }
                activity.iBaseActivity.showToast(R.string.password_reset_success)
                // Finishing this activity after opening the success screen keeps Back from
                // returning to the password form.
                activity.startActivity(Intent(activity, BoxTalkResetPwdSuccessActivity::class.java))
                activity.finish()
            }else{
                activity.hintError(data.description!!)
            }
        }

        private fun onResetPwdError(activity: InputPasswordActivity, err: Throwable) {
            // Only the dialog is dismissed; no hint is shown for the failure.
            activity.iBaseActivity.dismissPGDialog()
        }
        private fun onEditorAction(activity: InputPasswordActivity,it:TextViewEditorActionEvent) {
            // Only IME_ACTION_NEXT counts, and it reuses the button's click so the same checks
            // run.
            if(it.actionId()==EditorInfo.IME_ACTION_NEXT)
                activity.findViewById<Button>(R.id.nextStep).performClick()
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_input_password)
        hintError("")
        val password= findViewById<ClearEditText>(R.id.codeInput)
        val swi = findViewById<ImageView>(R.id.passwordSwitch)
        AKTools.addClickListenerForPasswordSwitch(password, swi)
        findViewById<Button>(R.id.nextStep).setOnClickListener {
            onNextClick(this,it)
        }
        // Each edit clears the hint and enables Next only for untrimmed, non-empty text. A
        // password of only spaces still enables the button, and checkAKPwd then sees the trimmed
        // value.
        findViewById<ClearEditText>(R.id.codeInput).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                hintError("")
                s?.let { txt->
                    findViewById<Button>(R.id.nextStep).isEnabled=txt.isNotEmpty()
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
        // throttleFirst drops further editor actions within the default response time, so a quick
        // double press fires onEditorAction only once.
        addDisposable(RxTextView.editorActionEvents(findViewById<ClearEditText>(R.id.codeInput)).
            throttleFirst(iBaseActivity.defaultClickEventResponseTime(), TimeUnit.MILLISECONDS).
                subscribe {
                   onEditorAction(this, it)
                })
    }

    override fun onResume() {
        super.onResume()
        // Clears any hint left over when the screen comes back into view.
        hintError("")
    }
}
