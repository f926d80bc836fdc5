package ak.im.ui.activity

import app.selroza.RestoreAccountAdapter
import ak.application.AKApplication
import ak.event.BoxOffLineException
import ak.event.BoxOtherException
import ak.event.FindBoxFailedEvent
import ak.im.module.AccountInfo
import ak.im.module.Server
import ak.im.modules.launch.LaunchModeEnum
import ak.im.sdk.manager.AccountManager
import ak.im.sdk.manager.UpdateManager
import ak.im.ui.view.ClearEditText
import ak.im.uitls.AKCAppConfiguration
import ak.im.uitls.AKCCheckPoint
import ak.im.utils.FileUtil
import ak.im.utils.Log
import ak.im.utils.OneKeyLoginHelper
import ak.view.AKeyDialog
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import callback.ActivityCallback
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.zerotier.libzt.ZeroTier
import events.ChangeSupportFeedbackEvent
import events.ClearPwdEvent
import events.CloseChooseEnterpriseEvent
import events.EnterpriseIpChangedEvent
import events.FeedbackMessageEvent
import events.LaunchIntentEvent
import events.LoginInputEvent
import events.LoginRequest
import events.RefreshLoginViewEvent
import events.ReturnToHasInfoEvent
import events.ScanServerEvent
import host.BaseActivityHost
import login.LoginEvent
import metrics.DensityUtils
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import presenter.LoginPresenter
import res.IdRes
import res.LayoutRes
import res.ResStyle
import res.StringRes
import views.ViewUtils

@SuppressLint("HandlerLeak")
class AKeyLauncherActivity : OldActivity(), ActivityCallback, BaseActivityHost {


    private var alertDialog: AKeyDialog? = null
    private var pendingIntent: Intent? = null
    private var confirmDialog: AKeyDialog? = null
    private var loginPresenter: LoginPresenter? = null
    private var authHelper: PhoneNumberAuthHelper? = null
    var currentMode: String = ""
    private var isLoginStarted: Boolean = false
    private var passwordPopup:PopupWindow?=null
    fun showPrivacyPopupwindow(){
        getIBaseActivity().closeInput()
        val modeView = View.inflate(this@AKeyLauncherActivity, LayoutRes.popuwindow_privacy_layout, RelativeLayout(this@AKeyLauncherActivity))

        // The popup is built once and reused on later calls.
        if (passwordPopup==null){
             passwordPopup = PopupWindow(modeView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                isTouchable = true
                this.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
        }
        // Anchored under the privacy checkbox and shifted 46dp to the left.
        passwordPopup?.showAsDropDown(findViewById<CheckBox>(IdRes.check_privacy),-ViewUtils.dp2px(46F,this),0, Gravity.START)

        // Auto-dismisses the hint after 2 seconds.
        doAsync {
            //uiThread runs on UI thread, if the receiver is still valid
            Thread.sleep(2000)
            uiThread {
                passwordPopup?.dismiss()
            }
        }
    }

    fun showRestore(){
        doAsync {
            val files = FileUtil.searchRestoreFile()
            // With no restore files, nothing is shown and the restore button stays hidden.
            if (files.size == 0) return@doAsync
            this@AKeyLauncherActivity.runOnUiThread {
                ViewUtils.visible(findViewById<TextView>(IdRes.restoreBtn))
                val dialog = Dialog(this@AKeyLauncherActivity)
                val view: View = this@AKeyLauncherActivity.layoutInflater.inflate(LayoutRes.restore_layout, null)
                val list = view.findViewById(IdRes.list) as RecyclerView
                val listData = ArrayList<AccountInfo>()
                files.forEach {

                    // An entry that fails to parse is skipped, so one bad file does not stop the
                    // others from listing.
                    try {
                        val info = AccountInfo()
                        info.phone = it.getString("25924daa3e3520b2d5fd84f72ff05fbb")
                        info.serverId = Server.loads(it.getString("c3efa684ec28a6ccfc9ca0a1f855c479")).enterpriseId
                        val type = it.getIntValue("4eef1db24e30556f9efc3673b4535ba8")
                        // Types 3 and 1 both count as phone accounts; any other value counts as
                        // not.
                        info.isUserPhone = type == 3 || type == 1
                        listData.add(info)

                    }catch (e:Throwable){
                        e.printStackTrace()
                    }
                }
                val mAdapter = RestoreAccountAdapter(this@AKeyLauncherActivity, listData)
                list.adapter = mAdapter
                list.layoutManager = LinearLayoutManager(this@AKeyLauncherActivity)
                list.addItemDecoration(DividerItemDecoration(this@AKeyLauncherActivity, DividerItemDecoration.VERTICAL))
                mAdapter.setListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        // The clicked view's tag is used as an index into files. The chosen file
                        // is applied, then this activity is restarted so launch runs again.
                        AccountManager.getInstance().newRestoreChoosedDate(files[v?.tag as Int])
                        this@AKeyLauncherActivity.finish()
                        this@AKeyLauncherActivity.startActivity(Intent(this@AKeyLauncherActivity,AKeyLauncherActivity::class.java))
                        this@AKeyLauncherActivity.finish()
                    }
                })
                val cancel = view.findViewById<LinearLayout>(IdRes.cancel)
                cancel.setOnClickListener{
                    dialog.dismiss()
                }
                var params = list.layoutParams as LinearLayout.LayoutParams
                // More than 7 accounts caps the list at 400dp so the bottom dialog stays on
                // screen. Shorter lists wrap their content.
                if (listData.size>7)
                    params.height = DensityUtils.dipToPx(this@AKeyLauncherActivity,400F)
                else
                    params.height = LinearLayout.LayoutParams.WRAP_CONTENT
                list.layoutParams =params
                dialog.setContentView(view)
                dialog.setCanceledOnTouchOutside(false)
                val window = dialog.window
                val lp = window?.attributes
                lp?.windowAnimations = ResStyle.AnimBottom
                //使控件不被顶出屏幕
                view.fitsSystemWindows = true
                dialog.setContentView(view)
                dialog.window?.setBackgroundDrawable( ColorDrawable(0))
                dialog.window?.decorView?.setPadding( 0, 0, 0, 0);
                window?.setGravity(Gravity.BOTTOM)
                dialog.window?.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                dialog.show()
            }
        }
    }



    override fun showToast(t: String) {
        // One dialog is created and reused; each call only replaces its tip text.
        if (alertDialog == null) {
            alertDialog = AKeyDialog(this)
            alertDialog?.setCanceledOnTouchOutside(false)
            alertDialog?.setPositiveButton(getString(StringRes.know)) {
                dismissDialog(this, it)
            }
        }
        alertDialog?.setTip(t)
        alertDialog?.show()
    }
    override fun showUpgradeHintDialog(res: String) {
        //nothing to do
    }

    override fun showUpdateDialog(isAfterLoginError: Boolean, isLimitedFromServer: Boolean) {
        Log.d("tmk", "is after login error: $isAfterLoginError, isManualLogin:$isLoginStarted, isLimitedFromServer:$isLimitedFromServer")
        // Returns early only for a login error during a started login that the server did not
        // limit, so the update dialog does not override the login error. In every other case the
        // login flag is cleared.
        if (isAfterLoginError && isLoginStarted && !isLimitedFromServer) return
        isLoginStarted = false
        if (isLimitedFromServer)
            // A server-imposed limit resets the shown-once flag, so the update dialog can appear
            // again.
            UpdateManager.getInstance().setHasShownAuto(false)
        // Removes earlier observers first, so repeated calls do not stack observers that would
        // each show their own update dialog.
        UpdateManager.getInstance().updateBeanLiveData.removeObservers(this)
        UpdateManager.getInstance().updateBeanLiveData.observe(this, Observer {
            showUpdateDialog2(this, it)
        })

    }

    override fun showVerifyDialog(target: String?, isPhone: Boolean, masterName: String) {
        // Only the exact target "feedback" selects feedback mode; null gives false.
        val isFeedBack = (target != null && target == "feedback")
        showVerifyCodeDialog(isPhone,masterName,isFeedBack)
    }


    companion object {
        private val TAG: String = AKeyLauncherActivity::class.java.simpleName
        var mainActivityCreateTime = 0L

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: BoxOffLineException) {
        getIBaseActivity().showAlertDialog(getString(
                StringRes.boxtalk_off_line,
                AccountManager.getInstance().server.enterpriseId
        )) {

            onCloseAlertClick(this,it)
        }

    }
    override fun setCurrentMode(currentMode:LaunchModeEnum) {
        Log.d(TAG, "mode is ${currentMode.name}")
        // The mode name is stored before the switch, so an unknown mode is still recorded even
        // though it changes no view.
        this.currentMode = currentMode.name
        Log.d(TAG, "rpb set mode is ${currentMode.name}")
        when (currentMode) {
            LaunchModeEnum.AUTO_LOGIN -> showLauncherView()
            LaunchModeEnum.HAS_INFO -> showLoginLayout()
            LaunchModeEnum.NORMAL_LOGIN -> showNormalLogin()
            LaunchModeEnum.NORMAL_ERROR -> showErrorState()
            else -> {
                Log.e(
                        TAG,
                        "the current launch Mode not exits! currentMode $currentMode"
                )
                return
            }
        }
    }
    override fun isLoginSuccessViewVisible(): Boolean {
        return false
    }

    fun customizedUi() {}

    fun judgeBoxRoot() {}

    fun showPermissionRequest() {}

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: BoxOtherException) {
        getIBaseActivity().showAlertDialog(event.error) { onCancelAlertClick(this,it) }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: RefreshLoginViewEvent) {
        enableLoginView()
        displayLoginView()
        hideLoginAnimation()
        refreshFeedbackView()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: EnterpriseIpChangedEvent) {
        loadLoginBackground()
        // The background always reloads, but normal operation resumes only when the event carries
        // a payload.
        if(event.payload != null) {
            normalOperation()
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: LoginInputEvent) {
        // An empty input falls back to the current enterprise id.
        val input = if (event.input.isEmpty()) AccountManager.getInstance().server.enterpriseId else event.input
        AccountManager.getInstance().server.userInput = input
        findViewById<ClearEditText>(IdRes.accountInput).setText("")
        findViewById<ClearEditText>(IdRes.codeInput).setText("")
        // The one-key flow runs only while the back view is visible.
        if (findViewById<ImageView>(IdRes.back).isVisible) {
            selectLoginCategory(3)
            // One-key login needs per-enterprise config; a null server checks an empty id. The
            // helper is created lazily, and failures are only logged, so the update check below
            // still runs.
            if (AKCAppConfiguration.canLoginByOneKey(AccountManager.getInstance().server?.enterpriseId ?: "")) {
                try {
                    if (authHelper == null)
                        initOneKey()
                    OneKeyLoginHelper.startOneLogin(this, authHelper)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        // Passing false, false skips the early return and clears the login-started flag.
        showUpdateDialog(false,false)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: LoginRequest) {
        // Only the after-sign-up type is handled; every other login type is ignored here.
        if (event.loginType == "auto_login_after_sign_up") {
            Log.d(TAG, "auto login register")
            setCurrentMode(LaunchModeEnum.AUTO_LOGIN)
            changeToPwdLogin(1)
            findViewById<ClearEditText>(IdRes.codeInput).setText("")
            // The category is set on both the presenter and the account manager before login
            // starts.
            loginPresenter?.selectLoginCategory(1)
            AccountManager.getInstance().loginCategory = 1
            loginPresenter?.startLogin("normal_auto_login")
            // The logged "e" value tells one-key login apart from the other path.
            if (AccountManager.getInstance().isOneKeyLogin()) {
                val mm = HashMap<String, String>()
                mm["e"] = "2"
                mm["res"] = "0"
                AKCCheckPoint.aliyunLog(mm, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_LOGIN_TYPE.value)
            } else {
                val mm = HashMap<String, String>()
                mm["e"] = "4"
                mm["res"] = "0"
                AKCCheckPoint.aliyunLog(mm, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_LOGIN_TYPE.value)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: LoginEvent) {
        loginPresenter?.handleLoginResult(event)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: LaunchIntentEvent) {
        // Keeps only intents aimed at this activity; a later event replaces an earlier one.
        if (event.targetClass == AKeyLauncherActivity::class.java) pendingIntent = event.intent
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ClearPwdEvent) {
        clearPwd()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(boxFailedEvent: FindBoxFailedEvent) {
        // Type 1 builds the offline message from the server id. Otherwise the error text decides.
        val errorMessage: String =
                if (boxFailedEvent.type == 1) getString(
                        StringRes.boxtalk_off_line,
                        AccountManager.getInstance().serverId
                )
                else {
                    // "unUse" opens the activation screen and returns, leaving the login view as
                    // it is and showing no alert.
                    if ("unUse" == boxFailedEvent.error) {
                        val intent = Intent(this, BoxTalkActivitedActivity::class.java)
                        startActivity(intent)
                        return
                    } else {
                        val errorMessage = boxFailedEvent.error
                        // ZeroTier is restarted only when the app has never logged in.
                        if (!AKApplication.isAppHadLogin()) {
                            Log.d(TAG, "maybe zhe zt has something wrong,so restart")
                            ZeroTier.restart()
                        }
                        errorMessage
                    }
                }
        // Restores the login view before the alert so the user can retry.
        hideLoginAnimation()
        displayLoginView()
        enableLoginView()
        getIBaseActivity().showAlertDialog(errorMessage)
        { onRetryAlertClick(this,it)}
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(enterpriseChooseActivity: CloseChooseEnterpriseEvent) {
        selectLoginCategory(3)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ScanServerEvent) {
        // Scanning opens only while the back view is visible. The extras ask the chooser to scan
        // and to always search.
        if (findViewById<ImageView>(IdRes.back).isVisible) {
            val intent = Intent(this, NewChooseEnterpriseActivity::class.java)
            intent.putExtra("purpose", "scan_server")
            intent.putExtra("must_search", "must_search")
            startActivity(intent)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ReturnToHasInfoEvent) {
        // Closes any confirm dialog before switching back to the has-info layout.
        confirmDialog?.dismiss()
        setCurrentMode(LaunchModeEnum.HAS_INFO)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ChangeSupportFeedbackEvent) {
        Log.i(TAG, "ChangeSupportFeedbackEvent")
        // Refreshes only when a server is set and feedback is not supported.
        if (AccountManager.getInstance().server != null && !AccountManager.getInstance().supportFeedback()) {
            refreshFeedbackView()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: FeedbackMessageEvent) {
        Log.i(TAG, "ReceiveFeedbackMsgEvent")
        refreshFeedbackView()
    }
}
