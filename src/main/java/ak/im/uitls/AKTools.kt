/*
 * Supplies static helpers for a password field with a show/hide toggle, password rule checks,
 * complaint-type labels and a dialog that cancels one or several complaints using an SMS code. In
 * the dialog, the code button asks the server for a code on a background thread and saves the
 * returned reqid in a shared Ref and in AccountManager's complaintCodeTimeHashMap. The submit
 * button later sends that reqid with the typed code. The companion holds one countdown value and
 * one subscription, shared by every dialog that starts a countdown.
 */
package ak.im.uitls

import ak.im.module.ComplaintCodeTime
import ak.im.sdk.manager.AccountManager
import ak.im.sdk.manager.XMPPConnectionManager
import ak.im.utils.EventBusHelper
import ak.im.utils.Log
import ak.view.AKeyDialog
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.asim.protobuf.Akeychat.CanceledComplainResponse
import com.asim.protobuf.Akeychat.OpBaseResult
import io.reactivex.Flowable
import event.ToastEventFactory
import h.ViewUtils
import io.reactivex.disposables.Disposable
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.doAsync
import y0.BulkCancelComplaintIQ
import y0.CancelComplaintIQ
import y0.CancelComplaintSubmitIQ
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import ak.im.R

class AKTools {

    companion object {

        /**
         * Seconds left on the running countdown; startCountdown sets it and the timer lowers it by
         * one on each tick.
         */
        private var countdownSeconds = 10
        /**
         * Subscription of the most recent countdown; resetVerifyCodeButton disposes it and
         * cancelComplaint returns it.
         */
        private var smsCountdownSubscription: Disposable? = null

        @JvmStatic
        fun addClickListenerForPasswordSwitch(passwordInput: EditText, displayHideSwitch: ImageView) {
            displayHideSwitch.setOnClickListener { view -> togglePasswordVisibility(passwordInput, displayHideSwitch, view) }
        }

        private fun togglePasswordVisibility(passwordInput: EditText, displayHideSwitch: ImageView, view: View) {
            val pwd = passwordInput.text.toString().trim()
            // Only the exact TEXT|PASSWORD combination counts as hidden and is switched to
            // visible; any other inputType, including the visible one, falls to the else branch
            // and becomes hidden.
            if (passwordInput.inputType == InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD) {
                passwordInput.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                displayHideSwitch.setImageResource(R.drawable.ic_pwd_display_gray)
            } else {
                displayHideSwitch.setImageResource(R.drawable.ic_pwd_hide_gray)
                passwordInput.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            // Setting inputType moves the cursor, so it is put back at the end, measured by the
            // trimmed text's length.
            if (!TextUtils.isEmpty(pwd)) {
                passwordInput.setSelection(pwd.length, pwd.length)
            }
        }

        /**
         * Returns a string resource id naming the problem, or -1 when the password passes; a later
         * check overwrites an earlier one. "abc" gets pwd_length_less from the length check, then
         * pwd_must_include_number_and_letter because it has no digit. "abcd1234" returns -1.
         */
        @JvmStatic
        fun checkAKPwd(pwd: String): Int {
            TextUtils.isEmpty(pwd)
            val len = pwd.length
            var result = if (len < 8 || len > 30) R.string.pwd_length_less else -1
            // Matches any character outside 0x21–0xFF, such as a space (0x20) or a CJK character,
            // which turns the result into pwd_contains_illegal_chars.
            val p = Pattern.compile("[^\\x21-\\xff]", Pattern.CASE_INSENSITIVE)
            val m = p.matcher(pwd)
            if (m.find()) {
                result = R.string.pwd_contains_illegal_chars
            }
            var pp = Pattern.compile("[0-9]+", Pattern.CASE_INSENSITIVE)
            var mm = pp.matcher(pwd)
            val foundNumber = mm.find()
            // CASE_INSENSITIVE makes [a-z] accept uppercase letters as well.
            pp = Pattern.compile("[a-z]+", Pattern.CASE_INSENSITIVE)
            mm = pp.matcher(pwd)
            val foundLetter = mm.find()
            return if (!foundNumber || !foundLetter) {
                R.string.pwd_must_include_number_and_letter
            } else result
        }

        /**
         * Maps a complaint key to its localized label by position, so keys and ids must stay in
         * the same order; "porn" is index 2 and gives complain_submit_3. A key not in the list is
         * returned unchanged.
         */
        @JvmStatic
        fun getStrForComplaint(des: String, c: Context): String {
            var des = des
            val ids = arrayOf(R.string.complain_submit_1,
                    R.string.complain_submit_2,
                    R.string.complain_submit_3,
                    R.string.complain_submit_4,
                    R.string.complain_submit_5,
                    R.string.complain_submit_6,
                    R.string.complain_submit_7,
                    R.string.complain_submit_8)
            val keys = arrayOf("cheat", "gamble", "porn", "violent", "politic", "tort",
                    "masquerade", "other")
            val pos = keys.indexOf(des)
            if (pos >= 0 && 8 > pos) {
                des = c.getString(ids[pos])
            }
            return des
        }

        /**
         * Builds and shows the code-and-submit dialog; one is called with the server response
         * after every submit that gets a reply.
         */
        @JvmStatic
        fun cancelComplaint(phone: String, list: MutableList<String>, context: Activity, isBulk: Boolean = false,one : (response: CanceledComplainResponse)->Unit): Disposable? {
            val iq: String
            // Single mode uses only the first id, so an empty list throws here. Bulk mode joins
            // all ids with no separator into one key for the map.
            if (!isBulk) {
                iq = list[0]
            } else {
                val sb = StringBuilder()
                for (s in list) {
                    sb.append(s)
                }
                iq = sb.toString()
            }
            Log.debug(context.localClassName, "iq is $iq")
            val aKeyDialog = AKeyDialog(context)
            val sContent = context.layoutInflater.inflate(R.layout.complaint_submit_layout, null)
            val btn = sContent.findViewById<TextView>(R.id.btn)
            val code = sContent.findViewById<EditText>(R.id.code)
            // Shared between the code button, the background request and the submit button, so a
            // reqid received later is the one that gets submitted.
            val req = Ref.ObjectRef<String>()
            req.element = ""
            sContent.findViewById<TextView>(R.id.phone).setText(context.getString(R.string.ca_phone) + phone)
            btn.setOnClickListener { handleCancelComplaintClick(context, iq, isBulk, list, req, it) }
            // Resumes a countdown started less than 59 s ago. For example, a gap of 20000 ms
            // resumes at 60 − 20 = 40 seconds and reuses the saved reqid. Older entries are
            // removed.
            if (AccountManager.getInstance().complaintCodeTimeHashMap.containsKey(iq)) {
                val complaintCodeTime = AccountManager.getInstance().complaintCodeTimeHashMap[iq]
                val endTime = System.currentTimeMillis()
                val gap = endTime - complaintCodeTime!!.time
                if (gap <= 1000 * 59) {
                    req.element = complaintCodeTime.req

                    startCountdown(btn,context,60 - (gap / 1000).toInt());
                } else {
                    AccountManager.getInstance().complaintCodeTimeHashMap.remove(iq)
                }
            }
            // Closing the dialog stops the timer and enables the code button again.
            aKeyDialog.setOnDismissListener { dialog -> onComplaintDialogDismiss(btn, dialog) }
            sContent.findViewById<TextView>(R.id.cancel).setOnClickListener { dismissDialog(aKeyDialog, it) }
            val errorHint = sContent.findViewById<TextView>(R.id.error_hint)
            sContent.findViewById<Button>(R.id.submit).setOnClickListener { handleSubmitComplaintClick(code, context, req, iq, aKeyDialog, errorHint, one, it) }

            // The error hint stays hidden until a submit returns a code that is not handled.
            h.ViewUtils.gone(errorHint)
            aKeyDialog.setContentView(sContent)
            aKeyDialog.setViewWidth(270)
            aKeyDialog.show()
            // Returns whatever subscription the companion holds at this moment; this is the new
            // one only when a countdown was resumed above.
            return smsCountdownSubscription;
        }

        /**
         * The countdown starts before the request is sent, so the button stays locked for 60 s
         * even if the request fails.
         */
        private fun handleCancelComplaintClick(context: Activity, iq: String, isBulk: Boolean, list: MutableList<String>, req: Ref.ObjectRef<String>, view: View) {
            startCountdown((view as TextView),context); //开始倒计时60s
            context.doAsync {
                // Saves the timestamp with an empty reqid before sending, so reopening the dialog
                // resumes the countdown whatever the outcome.
                AccountManager.getInstance().complaintCodeTimeHashMap[iq] = ComplaintCodeTime(System.currentTimeMillis(), "", iq);
                try {
                    if (isBulk) {
                        val cancelComplaintIQ =
                                XMPPConnectionManager.getInstance().sendIQDirectly(BulkCancelComplaintIQ(list)) as BulkCancelComplaintIQ
                        val result = cancelComplaintIQ.mResponse!!
                        // On success a reqid, if the response has one, goes both to the map entry
                        // and to the Ref. Only the bulk branch shows a toast on a non-zero return
                        // code.
                        if (result.result.returnCode == 0) {
                            if (result.hasReqid()) {
                                val complaintCodeTime = AccountManager.getInstance().complaintCodeTimeHashMap[iq]
                                if (complaintCodeTime != null) {
                                    complaintCodeTime.req = result.reqid
                                }
                                req.element = result.reqid
                            }

                        } else {
                            EventBusHelper.sendEvent(ToastEventFactory.newToastEvent(result.getResult().getDescription()))
                            Log.e(context.localClassName, "BulkCancelComplaintIQ failed ," + result)
                        }

                    } else {
                        val cancelComplaintIQ =
                                XMPPConnectionManager.getInstance().sendIQDirectly(CancelComplaintIQ(iq)) as CancelComplaintIQ
                        val result = cancelComplaintIQ.getmResponse()
                        Log.i(context.localClassName, "result is $result")
                        if (result.getResult().returnCode == 0) {
                            if (result.hasReqid()) {
                                val complaintCodeTime = AccountManager.getInstance().complaintCodeTimeHashMap[iq]
                                if (complaintCodeTime != null) {
                                    complaintCodeTime.req = result.reqid
                                }
                                req.element = result.reqid
                            }
                        }

                    }


                } catch (e: Exception) {
                    // Failure to send or to cast shows a generic toast; the countdown keeps
                    // running.
                    Log.i(context.localClassName, "$isBulk CancelComplaintIQ failed,${e.message}")
                    e.printStackTrace()
                    EventBusHelper.sendEvent(ToastEventFactory.newToastEvent(context.getString(R.string.add_new_user_failure)))
                }
            }

        }


        /**
         * 处理弹出框消失事件
         */
        private fun onComplaintDialogDismiss(btn: TextView, dialog: DialogInterface) {
            resetVerifyCodeButton(btn);
        }

        /**
         * 处理提交弹出框消失点击事件
         */
        private fun dismissDialog(aKeyDialog: AKeyDialog, view: View) {
            aKeyDialog.dismiss()
        }

        /**
         * Does nothing while the code field is empty; otherwise submits in the background and
         * handles the reply on the UI thread.
         */
        private fun handleSubmitComplaintClick(text: EditText, activity: Activity, req: Ref.ObjectRef<String>, iq: String, aKeyDialog: AKeyDialog, errorHint: TextView,one : (response: CanceledComplainResponse)->Unit, view: View) {
            val text: Editable? = text.text;
            if (text.isNullOrEmpty()) {
                return;
            } else {
                activity.doAsync {
                    try {
                        // Sends the reqid from the code request if there is one; otherwise it
                        // falls back to the complaint key.
                        val cancelComplaintSubmitIQ = XMPPConnectionManager.getInstance().sendIQDirectly(CancelComplaintSubmitIQ(if (req.element.isEmpty()) iq else req.element, text.toString())) as CancelComplaintSubmitIQ
                        val result: CanceledComplainResponse = cancelComplaintSubmitIQ.getmResponse()
                        val response =  result.getResult()
                        activity.runOnUiThread { updateComplaintResult(response, aKeyDialog, errorHint,one,result) }
                    } catch (e: Exception) {
                        // On an exception the dialog closes and a toast appears; the callback is
                        // not called.
                        activity.runOnUiThread { dismissComplaintDialog(aKeyDialog) }
                        Log.e(activity.localClassName, "CancelComplaintSubmitIQ failed error is " + e.message)
                        EventBusHelper.sendEvent(ToastEventFactory.newToastEvent(activity.getString(R.string.add_new_user_failure)))
                    }

                }
            }
        }

        /**
         * 更新举报结果
         */
        private fun updateComplaintResult(result: OpBaseResult, aKeyDialog: AKeyDialog, view: TextView?, one : (response: CanceledComplainResponse)->Unit,response : CanceledComplainResponse) {
            // Return codes 0 and 20113 hide the hint and close the dialog, and 20112 only closes
            // it. Any other code keeps the dialog open and shows the server's description. The
            // callback runs in every case.
            if (result.getReturnCode() == 0||result.returnCode==20113) {
                ViewUtils.gone(view)
                aKeyDialog.dismiss()
            } else if (result.getReturnCode() == 20112) {
                aKeyDialog.dismiss()
            } else {
                if (null != view) {
                    ViewUtils.visible(view)
                    view.setText(result.getDescription())
                }
            }
            one(response)
        }

        /**
         * 关闭弹出框
         */
        private fun dismissComplaintDialog(aKeyDialog: AKeyDialog) {
            aKeyDialog.dismiss()
        }


        /**
         * 重置获取验证码按钮
         */
        private fun resetVerifyCodeButton(btn: TextView) {
            // Stops the running timer so it no longer updates this button.
            if (smsCountdownSubscription != null) {
                smsCountdownSubscription!!.dispose()
            }
            btn.text = btn.context.getString(R.string.get_verify_code)
            btn.isEnabled = true
        }


        /**
         * Disables the button and shows the starting value. Flowable.interval emits at once and
         * then every second; each tick sleeps 1 s on the io thread and then lowers the shared
         * counter. With 60, the label shows 60, then 59, and so on down to 0.
         */
        private fun startCountdown(button:TextView,activity: Activity,seconds:Int = 60){
            countdownSeconds = seconds;
            button.isEnabled = false
            button.text = activity.getString(R.string.get_sms_again, countdownSeconds)
            smsCountdownSubscription = Flowable.interval(0, 1, TimeUnit.SECONDS)
                    .observeOn(Schedulers.io())
                    .map {
                        Thread.sleep(1000)
                        // Pre-decrement emits the new value, so the first update after 60 shows
                        // 59.
                        --countdownSeconds
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { integer ->
                        if (integer == 0) {
                            // At zero the label and button are restored. The call below disposes
                            // the subscription; without it the counter would keep going into
                            // negative numbers.
                            button.text = activity.getString(R.string.get_verify_code)
                            button.isEnabled = true
                            resetVerifyCodeButton(button)
                        } else {
                            // Shows the remaining seconds in the get_sms_again text.
                            button.text = activity.getString(R.string.get_sms_again, integer)
                        }
                    }
        }

    }
}
