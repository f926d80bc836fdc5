/*
 * Screen where the user picks a server by typing an identifier, opening a passed-in link or
 * reusing the current enterprise, then confirms it for login or sign-up. The activity acts as the
 * ChooseEnterpriseView for a presenter created in refreshView: user actions call the presenter,
 * and the presenter calls back to show or hide the search and server-info panels, the progress
 * dialog and the hint text. Confirming writes the temporary server from EnterpriseManager into the
 * login config. Update checks run through UpdateManager's shared LiveData, observed with this
 * activity as lifecycle owner. EventBus registration spans onCreate to onDestroy and delivers
 * close and server-id events on the main thread.
 */
package ak.im.ui.activity

import ak.application.AKApplication
import ak.db.DatabaseHelper
import ak.im.module.EnterpriseInfo
import ak.im.module.UpdateBean
import ak.im.sdk.manager.AccountManager
import ak.im.sdk.manager.EnterpriseManager
import ak.im.sdk.manager.ImageLoader
import ak.im.sdk.manager.SessionManager
import ak.im.sdk.manager.UpdateManager
import ak.im.sdk.manager.XMPPConnectionManager
import ak.im.ui.view.ClearEditText
import ak.im.ui.view.RoundImageView
import ak.im.ui.view.UpdateDialog
import ak.im.utils.AkeyChatUtils
import ak.im.utils.EventBusHelper
import ak.im.utils.StringUtils
import ak.presenter.impl.ChooseEnterprisePresenterImpl
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import events.CloseChooseEnterpriseEvent
import events.LoginInputEvent
import event.ServerIdEvent
import contracts.ChooseEnterpriseView
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import presenter.ChooseEnterprisePresenter
import java.util.regex.Pattern
import ak.im.R
import extensions.visible
import extensions.gone

class ChooseEnterpriseActivity : SlideBaseActivity(),
    ChooseEnterpriseView {
    /**
     * Set in refreshView before any other use; initView reads it, so the lateinit field must be
     * assigned by then or access throws.
     */
    private lateinit var mPresenter: ChooseEnterprisePresenter
    /**
     * Copied from the "purpose" intent extra; clickScan forwards it to the scanner.
     */
    private var purpose:String?= null

    /**
     * 用于标记当前检查的Id
     */
    var tempServerId = ""
        set(value){
            field = value
        }

    companion object {
        private val TAG = "ChooseEnterpriseActivity"
    }

    /**
     * Each call builds a new dialog and adds another observer; the callback runs whenever the
     * shared update LiveData emits while this activity is at least started.
     */
    override fun checkUpdate() {
        val dialog = UpdateDialog(iBaseActivity)

        dialog.startCheckVersion(true)
        UpdateManager.getInstance().updateBeanLiveData.observe(
            this
        ) { updateBean -> autoCheckUpdateCallback(dialog, updateBean) }
    }
    override fun queryEnterpriseSuccess(info: EnterpriseInfo) {
        dismissQueryDialog()
        displayServerInfoView(info)
    }

    /**
     * The keyboard is closed so the failure text in hintTV is not hidden behind it.
     */
    override fun queryEnterpriseFail(des: String) {
        dismissQueryDialog()
        findViewById<TextView>(R.id.hintTV).text = des
        findViewById<TextView>(R.id.hintTV).visible()
        iBaseActivity.closeInput()
    }

    override fun clearSearchInput() {
        findViewById<ClearEditText>(R.id.input).setText("")
    }

    override fun getIBase(): ActivityBaseApi = iBaseActivity

    override fun showQueryDialog() {
        iBaseActivity.showPGDialog(null, getString(R.string.querying_pls_wait))
    }

    override fun dismissQueryDialog() {
        iBaseActivity.dismissPGDialog()
    }

    override fun showTrialServer() {
        findViewById<TextView>(R.id.tvTrialServer).visible()
        // LinkMovementMethod makes clickable spans in the presenter-supplied text respond to taps;
        // the transparent highlight suppresses the tap flash.
        findViewById<TextView>(R.id.tvTrialServer).movementMethod = LinkMovementMethod.getInstance()
        findViewById<TextView>(R.id.tvTrialServer).highlightColor = ContextCompat.getColor(this,android.R.color.transparent)
    }

    override fun displaySelectView() {
        findViewById<LinearLayout>(R.id.searchLayout).visible()
    }

    override fun hideSelectView() {
        findViewById<LinearLayout>(R.id.searchLayout).gone()
    }

    /**
     * Shows the info panel in place of the search panel. The title is the user's typed text saved
     * on the temporary server, falling back to the enterprise ID when there is no temporary server
     * or its input is null or empty; e.g. a stored input "acme" shows "acme", an empty one shows
     * info.enterpriseID.
     */
    override fun displayServerInfoView(info: EnterpriseInfo) {
        iBaseActivity.closeInput()
        findViewById<LinearLayout>(R.id.serverInfoLayout).visible()
        findViewById<LinearLayout>(R.id.searchLayout).gone()

        ImageLoader.getInstance().displayImage(info.enterpriseLogoUrl, R.drawable.ic_default_server, findViewById<RoundImageView>(R.id.serverLogo))
        val name = if (EnterpriseManager.getInstance().mTmpServer != null) {
            val userInput = EnterpriseManager.getInstance().mTmpServer.userInput
            if (!userInput.isNullOrEmpty()) {
                EnterpriseManager.getInstance().mTmpServer.userInput
            } else {
                ""
            }
        } else {
            ""
        }
        findViewById<TextView>(R.id.serverNameTV).text = when (name.isEmpty()) {
            true -> info.enterpriseID
            false -> name
        }
    }

    override fun hideServerInfoView() {
        findViewById<LinearLayout>(R.id.serverInfoLayout).gone()
    }

    override fun hint(hint: String) {
        findViewById<TextView>(R.id.hintTV).text = hint
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before super.onCreate and setContentView, because window features cannot be
        // requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.choose_enterprise_layout)
        refreshView()
        EventBusHelper.register(this)
    }
    /**
     * A non-null "ak-data" extra goes to the presenter to load that server. Otherwise, a current
     * enterprise with a non-empty discoverServerIP is shown at once, with the account's server as
     * the temporary server, so the name lookup in displayServerInfoView has something to read.
     */
    private fun refreshView() {
        purpose = intent.getStringExtra("purpose")
        mPresenter = ChooseEnterprisePresenterImpl(this)
        mPresenter.init()
        val akData = intent.getStringExtra("ak-data")
        if (akData != null) {
            mPresenter.loadServer(akData!!)
        } else {
            val enterpriseInfo = EnterpriseManager.getInstance().getCurrentEnterpriseInfo()
            if (enterpriseInfo != null && !enterpriseInfo.discoverServerIP.isNullOrEmpty()) {
                EnterpriseManager.getInstance().mTmpServer = AccountManager.getInstance().getServer()
                queryEnterpriseSuccess(enterpriseInfo)
            }
        }
    }

    override fun initView() {
        findViewById<TextView>(R.id.tv_title_back).setOnClickListener { onBackClick(it) }
        findViewById<ClearEditText>(R.id.input).setOnKeyListener { v, keyCode, event -> onInputKeyDown(v, keyCode, event) }
        findViewById<ClearEditText>(R.id.input).addTextChangedListener(object : TextWatcher {
            var oldContent = ""
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                oldContent = s.toString()
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                val p = Pattern.compile("[\u4e00-\u9fa5]")
                val m = p.matcher(s.toString())
                if (m.find()) {
                    findViewById<ClearEditText>(R.id.input).setText(oldContent)
                    findViewById<ClearEditText>(R.id.input).setSelection(findViewById<ClearEditText>(R.id.input).text.length)
                }
            }
        })

        findViewById<TextView>(R.id.tvTrialServer).text = mPresenter.trailServerSpannableString
        findViewById<TextView>(R.id.selectServerTV).setOnClickListener { onSelectServerClick(it) }
        findViewById<Button>(R.id.ensureSearch).setOnClickListener { onSearchClick(it) }
        // Logged-in users cannot reselect; the click listener is still attached but the view is
        // gone.
        if (AKApplication.isAppHadLogin()) {
            findViewById<TextView>(R.id.reselectServer).gone()
        }
        findViewById<TextView>(R.id.reselectServer).setOnClickListener { onReselectClick(it) }
    }

    private fun onBackClick(view: View) {
        finish()
    }

    /**
     * Consumes only the key-down of Enter, which starts a search; Enter's key-up and every other
     * key return false and pass on to the default handling.
     */
    private fun onInputKeyDown(v: View, keyCode: Int, event: KeyEvent): Boolean {
        return event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER && let { searchEnterprise();true }
    }

    private fun onSearchClick(view: View) {
        searchEnterprise()
    }

    private fun onReselectClick(view: View) {
        mPresenter.chooseEnterpriseAgain()
    }

    /**
     * Input starting with "osscenter:" sets the OSS center host to everything after the prefix
     * (e.g. "osscenter:cancel" gives "cancel", which gets its own toast) and returns before the
     * hint is cleared or a query starts. Other input clears the hint, and blank input stops there;
     * the query gets the text with leading and trailing characters at or below the space code
     * trimmed off. An IllegalArgumentException from the query closes the progress dialog and shows
     * the network hint.
     */
    private fun searchEnterprise() {
        val akCloud = findViewById<ClearEditText>(R.id.input).text.toString()
        if (akCloud.indexOf("osscenter:") == 0) {
            val ossCenterHost = akCloud.substring("osscenter:".length)
            AccountManager.getInstance().setOssCenterHost(ossCenterHost)
            if ("cancel" == ossCenterHost) {
                iBaseActivity.showToast("取消测试运维中心")
            } else {
                iBaseActivity.showToast(resources.getString(R.string.set_test_oss_center_success))
            }
            return
        }
        findViewById<TextView>(R.id.hintTV).text = ""
        if (StringUtils.isEmptyString(akCloud)) {
            return
        }
        if (akCloud.trim { it <= ' ' }.isEmpty()) {
            return
        }
        try {
            mPresenter.queryEnterprise(akCloud.trim { it <= ' ' }, false)
        } catch (ex: IllegalArgumentException) {
            dismissQueryDialog()
            findViewById<TextView>(R.id.hintTV).text = getString(R.string.please_check_your_network_configure)
        }

    }

    /**
     * When the app is not logged in, the local database and session are torn down before the new
     * server is written to the login config. Text in the input box overrides the server's stored
     * userInput; a null userInput becomes "" so LoginInputEvent always gets a string.
     */
    private fun onSelectServerClick(view: View) {
        //if app had login ,let the user get back
        if (AKApplication.isAppHadLogin()) {
            finish()
            return
        }
        //clear the temp database and account information
        DatabaseHelper.destroy()
        SessionManager.getInstance().destroy()
        //set the temp server to account login cfg
        val server = EnterpriseManager.getInstance().getTmpServer()
        val inputEnterpriseTag = findViewById<ClearEditText>(R.id.input).text.toString()
        if (inputEnterpriseTag.isNotEmpty()) {
            server.userInput = inputEnterpriseTag
        } else {
            if (server.userInput.isNullOrEmpty()) {
                server.userInput = ""
            }
        }
        AccountManager.getInstance().getmLoginCfg().server = server
        EventBusHelper.sendEvent(LoginInputEvent(server.userInput))

        mPresenter.chooseEnterprise()

        XMPPConnectionManager.getInstance().resetConnection()
        // Sign-up flow: either report that registration is forbidden or open phone input; the
        // activity finishes in both cases.
        if ("for_sign_up" == intent.getStringExtra("purpose")) {//注册

            if (!AccountManager.isSupportRegisterUser()) {
                iBase.showToast(R.string.signup_is_forbidden_login_derectly)
            } else {
                AkeyChatUtils.startInputPhoneActivity(iBaseActivity, "for_sign_up")
            }

        }
        UpdateManager.getInstance().checkUpdate(false, null)
        finish()
    }

    fun clickScan(v: View) {
        // A non-null empty purpose is replaced with "scan_server"; a null or non-empty purpose is
        // passed as it is.
        AkeyChatUtils.startQRCodeScanActivity(iBaseActivity,(if(purpose!=null&&purpose!!.isEmpty()) "scan_server" else purpose) )
    }
    override fun destroy() {
    }

    override fun onDestroy() {
        destroy()
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    /**
     * Only a non-null bean with a non-zero upgrade value opens the dialog, and UpdateManager is
     * told an automatic prompt was shown.
     */
    private fun autoCheckUpdateCallback(updateDialog: UpdateDialog, bean: UpdateBean?) {
        if (bean != null && bean.upgrade != 0) {
            updateDialog.init()
            UpdateManager.getInstance().setHasShownAuto(true)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(enterpriseChooseActivity: CloseChooseEnterpriseEvent) {
        finish()
    }

    /**
     * An empty id, or the same id as the last check, is ignored so repeated events do not restart
     * the check.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ServerIdEvent) {
        if (event.id.isNotEmpty() && event.id != tempServerId) {
            tempServerId = event.id
            checkUpdateForId(tempServerId)
        }
    }

    /**
     * Observers this activity added earlier are removed first, so only this call's dialog reacts
     * to the next emission rather than every dialog from earlier checks.
     */
    fun checkUpdateForId(id:String){
        val dialog = UpdateDialog(iBaseActivity)
        dialog.startCheckVersion(true,id)
        UpdateManager.getInstance().updateBeanLiveData.removeObservers(this)
        UpdateManager.getInstance().updateBeanLiveData.observe(
            this
        ) { updateBean ->
            updateForIdCallback(
                dialog,
                updateBean
            )
        }
    }

    private fun updateForIdCallback(updateDialog: UpdateDialog, bean: UpdateBean?) {
        if (bean != null && bean.upgrade != 0) {
            updateDialog.init()
            UpdateManager.getInstance().setHasShownAuto(true)
        }
    }
}
