package ak.im.ui.activity

import ak.application.AKApplication
import ak.db.KeyValueStore
import ak.im.R
import ak.im.modules.launch.LaunchModeEnum
import ak.im.sdk.manager.AKCDiscoverManager
import ak.im.sdk.manager.AccountManager
import ak.im.sdk.manager.CallBackManager
import ak.im.sdk.manager.DailyReportManager
import ak.im.sdk.manager.EnterpriseManager
import ak.im.sdk.manager.IntentManager
import ak.im.sdk.manager.UpdateManager
import ak.im.sdk.manager.XMPPConnectionManager
import ak.im.uitls.AKCAppConfiguration
import ak.im.uitls.AKCCheckPoint
import ak.im.utils.AkeyChatUtils
import ak.im.utils.EventBusHelper
import ak.im.utils.FileUtil
import ak.im.utils.Log
import ak.im.utils.OneKeyLoginHelper
import ak.im.utils.OneTimeCertData
import ak.presenter.impl.IManualLoginPresenterImpl
import ak.push.AKPushManager
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.core.splashscreen.SplashScreen
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.PreLoginResultListener
import e.LanguageManager
import fc.z
import g.BusEvent
import gd.b_2
import h.ViewUtils
import h0.ActivityCallback
import ic.a_2
import j.ActionConstants
import j.AppContextProvider
import j0.NetworkUtils
import kotlinx.android.synthetic.main.activity_akey_launcher.*
import l.BaseActivityHost
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import p0.LoginPresenter
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

@SuppressLint("HandlerLeak")
class AKeyLauncherActivity : OldActivity(), ActivityCallback, BaseActivityHost {
    private var authHelper: PhoneNumberAuthHelper? = null
    private var netWorkAvailableInPhysical: Boolean =false
    private var pendingIntent:Intent?=null
    private var loginPresenter:LoginPresenter?=null
    private var isFirstLaunch=false
    private var bottomIndicator:TextView?=null
    private var oneKeyCallback:jc.b_2?=null

    fun initOneKey() {
        // The token listener gets only a weak reference to this activity, so it never keeps a
        // destroyed launcher reachable.
        authHelper = PhoneNumberAuthHelper.getInstance(this,
            OneKeyLoginHelper.getTokenResultListener(WeakReference(this)))
        authHelper!!.reporter.setLoggerEnable(true)
        authHelper!!.setAuthSDKInfo(OneKeyLoginHelper.authSdkInfo)
        authHelper!!.accelerateLoginPage(AKCAppConfiguration.oneKeyApiOutTime(), object : PreLoginResultListener {
            override fun onTokenFailed(s: String, s1: String) {
                Log.e(TAG, "预取号失败：, $s1,$s")
                iBaseActivity.dismissPGDialog()
            }

            override fun onTokenSuccess(s: String) {
                Log.e(TAG, "预取号成功: $s")
                iBaseActivity.dismissPGDialog()
                // Once a token is pre-fetched, the pending timeout is cancelled, and the buttons
                // are redrawn with one-key enabled.
                getTimerForCheckOneKeyLogin()?.dispose()
                showLoginTypeBtn(loginPresenter!!.getLoginCategory(), true)
            }
        })
    }

    override fun isCodeLoginType(): Boolean {
        // Categories 3 and 4 count as code login. Category 3 is also what return-to-login and
        // one-key login select.
        return loginPresenter!!.getLoginCategory()==3||loginPresenter!!.getLoginCategory()==4
    }
    fun isNetWorkAvailableInPhysical()=netWorkAvailableInPhysical
    private var toAkey:Boolean=false
    fun isToAkey()=toAkey
    fun judgeIsAutoInputPwd():Boolean{
        return displayHideSwitch.visibility!= View.VISIBLE
    }
    private val disposables= kd.f_2()
    fun judgeNewUIGuide():Boolean{
        val codeSpf= getSharedPreferences("version_code", Context.MODE_PRIVATE)
        // A stored 0 means no version has been saved yet. The first call saves the current version
        // and returns false, and later calls return true.
        if(codeSpf.getInt("code",0)==0){
            val editor=codeSpf.edit()
            editor.putInt("code",AKApplication.getAppVersionCode()).apply()
            showBackDelayed(0)
            return false
        }
        return true
    }
    fun normalOperation(){
        val mAccountManager= AccountManager.getInstance()
        netWorkAvailableInPhysical = NetworkUtils.isNetWorkAvailableInPhysical()
        if (!netWorkAvailableInPhysical) {
            errorStateHint.text= resources.getString(R.string.have_not_accessiable_network)
            setCurrentMode(LaunchModeEnum.NORMAL_ERROR)
        } else {
            val hadLogin = AKApplication.isAppHadLogin()

            Log.w(TAG,"is complete $hadLogin ")
            // Short-circuiting keeps guideIds from being read unless isFirstLaunch is true. A read
            // before assignment throws UninitializedPropertyAccessException.
            if (isFirstLaunch&&guideIds.isNotEmpty()) {
                Log.w(TAG,"show guide view")
                return
            }
            mAccountManager.saveLoginConfig()

            val userName = mAccountManager.username
            val password = mAccountManager.password

            val userNameEmpty = TextUtils.isEmpty(userName)
            val pwdEmpty = TextUtils.isEmpty(password)

            try {
                Log.w(TAG,"login config: "+mAccountManager.getmLoginCfg()+
                        ", server config: "+mAccountManager.getmLoginCfg().server)
            }catch (e:Exception){
                e.printStackTrace()
            }


            Log.d(TAG, "------init username is $userName**$pwdEmpty" +
                    "  ****password is ***" +
                    ",enterpriseid is " + AccountManager.getInstance().serverId +
                    ", server is "+if(AccountManager.getInstance().server!=null) {
                AccountManager.getInstance().server.enterpriseId+"**"+AccountManager.getInstance().server.userInput
            }else "null")

            if (!userNameEmpty && !pwdEmpty) {
                Log.i(TAG, "start login automatically,userName is :$userName")
                // A login is already in progress, so only the mode is set and no second login is
                // started.
                if(XMPPConnectionManager.getInstance().isDoLogin){
                    Log.w(TAG,"is login do not login again")
                    setCurrentMode(if(mAccountManager.isFeedbackModel) LaunchModeEnum.NORMAL_LOGIN else LaunchModeEnum.AUTO_LOGIN)
                }else{
                    // With a password marked invalid, the stored password is cleared and the
                    // account info screen is shown instead of auto-login.
                    if(!mAccountManager.isPwdInvalid) {
                        if (loginPresenter!!.getLoginCategory() == 1) {
                            accountInput.setText(mAccountManager.phone)
                        } else {
                            accountInput.setText(loginPresenter!!.getLoginKey())
                        }
                        ViewUtils.gone(errorStateHint)
                        Log.e(TAG, "lwx start log auto by akeylauncher")
                        setCurrentMode(if(mAccountManager.isFeedbackModel) LaunchModeEnum.NORMAL_LOGIN else LaunchModeEnum.AUTO_LOGIN)
                        // In feedback login, the auto-login mode is shown but no login request is
                        // made.
                        if (!mAccountManager.isLoginByFeedBack) {
                            loginPresenter!!.startLogin("normal_auto_login")
                        }
                    }else{
                        Log.i(TAG,"is gass or invalid pwd")
                        setCurrentMode(LaunchModeEnum.HAS_INFO)
                        clearPwd()
                        showUpdateDialog(ignore = false,showProgress = false)
                    }
                }
            } else {
                //is not login,there is no key either.
                Log.i(TAG, "start splash, no user")
                ViewUtils.gone(errorStateHint)
                setCurrentMode(LaunchModeEnum.HAS_INFO)

                startSplash()
                showUpdateDialog(ignore = false,showProgress = false)
            }
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 25 returns the chosen country dial code in "countryNumber". It is stored in
        // the account and shown in the form.
        if (resultCode == Activity.RESULT_OK && requestCode == 25) {
            data?.let {
                val nation = data.getStringExtra("countryNumber")
                if(nation!=null){
                    Log.d("lwxcode",nation)
                    AccountManager.getInstance().setCountryCode(nation)
                    setCountryCode(nation)
                }
            }
        }
    }

    /**
     * Called on network changes. The login flow runs again only when the sd-card path check
     * passes.
     */
    override fun onChange() {
        AKCAppConfiguration.initHintConfig()
        Log.i(TAG,"net changed")
        if(checkSdcardPath()) {
            checkOneKeyLogin()
            normalOperation()
        }else{
            Log.w(TAG,"error sd-card")
        }


        // A null update value means no check result yet. Each network change with a physical
        // network retries the version check until one arrives.
        if (NetworkUtils.isNetWorkAvailableInPhysical() && UpdateManager.getInstance().updateBeanLiveData.value==null){
            Log.d("lyc","检查更新一次")
            updateDialog.startCheckVersion(false)
        }
    }

    @SuppressLint("CheckResult")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppContextProvider.getInstance().init(AKApplication.appContext)
        // On API 31 and later, the splash screen is installed before setContentView so the system
        // splash can hand over to this layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Handle the splash screen transition.
            SplashScreen.installSplashScreen(this)
        }
        val time=System.currentTimeMillis()
        // The stored value has the form "millis:count". It records the time of the last launch and
        // how many launches have been counted in a row.
        val maycrash=KeyValueStore.KV().getString("maycrash_key","")
        Log.i(TAG, "maycrash:"+maycrash+",hash "+hashCode())
        // Count launches in quick succession to detect a crash loop.
        if(!maycrash.isBlank()){
            val local=maycrash.split(":")
            val t=local[0].toLong()
            val time_=local[1].toInt()
            // A stored time more than 3000 ms ahead of now restarts the count at 1. Otherwise the
            // count goes up by one, so "t:4" is rewritten as "now:5".
            if(t-time>1000*3L){
                KeyValueStore.KV().putString("maycrash_key","${time}:1")
            }else{
                val continueCheck=time_<10
                Log.i(TAG,"CONTINUECHECK:$continueCheck")
                if(continueCheck){
                    KeyValueStore.KV().putString("maycrash_key","${time}:${time_+1}")
                }else{
                    AKCCheckPoint.reportException(AKCCheckPoint.AKCReportException.AKCReportExceptionAlwayscrash.value,"may always crash")
                    KeyValueStore.KV().putString("maycrash_key","${time}:1")
                }
            }

        }else{
            Log.i(TAG, "SET MAYCRASH")
            KeyValueStore.KV().putString("maycrash_key","${time}:1")
        }
        // After 3 seconds on the io scheduler, the tick is passed to removeMayCrashKey. This check
        // runs before the privacy gate, so every launch is counted.
        z.timer(3L, TimeUnit.SECONDS, b_2.io())
            .subscribe {
                removeMayCrashKey(it)
            }

        // Without privacy consent, the activity hands off to StartActivity before any listener,
        // presenter or event bus is set up. onDestroy relies on this split.
        if(!hasAgreedPrivacy()){
            startActivity(Intent(this, StartActivity::class.java))
            finish()
            return
        }
        OneTimeCertData.load()
        AKCAppConfiguration.initConfig()
        AKCAppConfiguration.initHintConfig()
        AKCDiscoverManager.getInstance().getDiscoverNodes(0).subscribeOn(b_2.io()).subscribe()
        iBaseActivity.requestFullScreenAndLayoutStable(true)
        AkeyChatUtils.checkTimeDiff(System.currentTimeMillis()- (AKApplication.launchTime),"from application init and launcher create start")
        mainActivityCreateTime = System.currentTimeMillis()
        CallBackManager.getInstance().registerNetChangedCallBack(this)
        setContentView(R.layout.activity_akey_launcher)
        // In languages other than Chinese, a line break separates the login label from the app
        // name.
        app_name.text= String.format("%s%s%s",getString(R.string.login),if(!FileUtil.currentLanguageIsChinese(this)){"\n"}else{""},getString(R.string.app_name))
        server_name_txt.addTextChangedListener(ServerNameTextWatcher())
        var pushData = intent.getStringExtra("pushdata")
        // A missing or empty push payload is passed on as "" rather than null.
        if (pushData==null||pushData.isEmpty()) {
            pushData = ""
        } else {
            pushData = intent.getStringExtra("pushdata")
        }

        pendingIntent=intent.getParcelableExtra<Intent>("enter_main_activity_purpose_key")
        IntentManager.getSingleton().handleHuaWeiPushEvent(applicationContext, pushData)

        val asimMessageType = intent.getStringExtra("asim_message_type")
        val asimMessageBody = intent.getStringExtra("asim_message_body")
        AKPushManager.getInstance().handleOppoPushEvent(this, asimMessageType, asimMessageBody)
        dealEnterprise()
        Log.i(TAG,"intent_main :${intent},purpose:$pendingIntent,this:${hashCode()},getintent:${intent.toUri(1)}")

        val server=AccountManager.getInstance().server
        EnterpriseManager.getInstance().setmCurrentEnterpriseInfo(AccountManager.getInstance().getmEnterpriseCfg().currentEnterpriseInfo)
        Log.i(TAG,"+++++++"+AccountManager.getInstance().getmEnterpriseCfg().currentEnterpriseInfo)
        if(server!=null&&server.isEffective){
            loadStartupBackground()
        }
        if(server!=null) {
            doAsync(task = ServerAsyncTask(server))
        }

        // The presenter must exist before initView, normalOperation and showLoginTypeBtn, because
        // they dereference it with `!!`.
        if(loginPresenter==null){
            loginPresenter= IManualLoginPresenterImpl(this, iBaseActivity)
        }
        initView()
        //show guide view
        isFirstLaunch=AKApplication.isNeedShowGuideView()
        if(isFirstLaunch) {
            setupGuidePages()
        }
        val isFeedbackLoginStatus=AKApplication.isAppHadLogin()&&AccountManager.getInstance().isLoginByFeedBack
        Log.debug(TAG,"isFeedbackLoginStatus $isFeedbackLoginStatus,had login:${AKApplication.isAppHadLogin()}")
        // When already logged in, navigateToMainActivity returning true ends onCreate here. That
        // happens before the EventBus registration and the login flow, unless this is a feedback
        // login.
        if(AKApplication.isAppHadLogin()&&navigateToMainActivity()&&!isFeedbackLoginStatus) return
        EventBusHelper.register(this)
        AkeyChatUtils.checkTimeDiff(System.currentTimeMillis()- (AKApplication.launchTime),"from application init and launcher create over")

        judgeBoxRoot()
        if (isFeedbackLoginStatus) {
            //do nothing
        }else{
            normalOperation()
        }

        //日报上传
        DailyReportManager.getInstance().postStatistics()

        if(ActionConstants.ACTION_RETURN_LOGIN==intent.getStringExtra("purpose")){
            AccountManager.getInstance().returnToLogin=true
            loginPresenter?.selectLoginCategory(3)
        }
        if (AccountManager.getInstance().chooseLan == 0) {
            AccountManager.getInstance().setLanguage(LanguageManager.language)
        }

        initLoginTypeBtn()
        showLoginTypeBtn(loginPresenter!!.getLoginCategory(),false)
        val mAccountManager=AccountManager.getInstance()
        val s:String=if(mAccountManager.server==null) "" else mAccountManager.server.enterpriseId
        // One-key login needs the configuration to allow it for the server's enterprise id, or ""
        // when there is no server. It also needs no existing login.
        if (AKCAppConfiguration.canLoginByOneKey(s) &&!AKApplication.isAppHadLogin()) {
            try {
                initOneKey()
                authHelper?.checkEnvAvailable(1)
                back.setOnClickListener(View.OnClickListener {
                   onOneLoginClick(this, it)
                })
                if(mAccountManager.isOneKeyLogin){
                    // One-key login starts only when the stored key or password is missing.
                    // Complete credentials stay on the auto-login path.
                    if(mAccountManager.loginKey.isNullOrEmpty()
                        ||mAccountManager.password.isNullOrEmpty()){
                        selectLoginCategory(3)
                        OneKeyLoginHelper.startOneLogin(this, authHelper)
                        iBaseActivity.showPGDialog("")

                        // If no token result arrives within oneKeyApiOutTime ms, the progress
                        // dialog is dismissed on the main thread. The same timeout bounds the
                        // pre-fetch in initOneKey.
                        oneKeyCallback = z
                            .timer(
                                AKCAppConfiguration.oneKeyApiOutTime().toLong(),
                                TimeUnit.MILLISECONDS,
                                b_2.io()
                            )
                            .observeOn(a_2.mainThread())
                            .subscribe {
                                dismissProgressOnTick(this, it)
                            }
                    }else{
                        Log.i(TAG,"autoLogin,drop one key")
                    }

                }

                else{
                    // When one-key login is not the preferred mode, the type buttons stay hidden
                    // until the timeout tick refreshes them.
                    hideLoginTypeBtn()
                    oneKeyCallback = z
                        .timer(
                            AKCAppConfiguration.oneKeyApiOutTime().toLong(),
                            TimeUnit.MILLISECONDS,
                            b_2.io()
                        )
                        .observeOn(a_2.mainThread())
                        .subscribe {
                            refreshLoginButtons(this, it)
                        }
                }

            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }
    private lateinit var guideIds:IntArray
    override fun onDestroy() {
        authHelper = null
        // The teardown below runs only in the consent case. Without consent, loginPresenter was
        // never created, and the `!!` would throw.
        if (hasAgreedPrivacy()){
            oneKeyCallback?.dispose()
            EventBus.getDefault().unregister(this)
            super.onDestroy()
            CallBackManager.getInstance().unregisterNetChangedCallBack(this)
            loginPresenter!!.destroy()
            if(updateDialog!=null){
                updateDialog.dismissAll()
            }

        }else{
            super.onDestroy()
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun  onEventMainThread(event: BusEvent) {
        onLocalDataLoaded(event)
    }

    /**
     * Back exits the whole app instead of just finishing this activity.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.i("TAG", "key code back")
            exitApp()
            return true

        }

        return super.onKeyDown(keyCode, event)
    }

    companion object {
        private val TAG: String = "AKeyLauncherActivity"
        var mainActivityCreateTime: Long = 0L
    }

}
