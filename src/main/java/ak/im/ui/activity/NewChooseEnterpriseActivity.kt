/*
 * Lets the user pick an enterprise server before login, by typing an identifier or scanning a QR
 * code, and can also restore an account from local backup files. Typed input goes through
 * queryEnterpriseFromInput to the presenter, which reports back through the ChooseEnterpriseView
 * callbacks: the query dialog, queryEnterpriseSuccess or queryEnterpriseFail. On success the
 * activity tears down database, session and connection state, installs the new server, broadcasts
 * completion events and finishes. Event bus subscribers feed in close requests, discovery timeouts
 * and a pending server id, so the activity registers in onCreate and must unregister in onDestroy.
 */
package ak.im.ui.activity

import app.selroza.RestoreAccountAdapter
import app.flavor.isFlavor

import ak.application.AKApplication
import ak.db.DatabaseHelper
import ak.event.DiscoverTimeOutException
import ak.im.module.AccountInfo
import ak.im.module.EnterpriseInfo
import ak.im.module.Server
import ak.im.module.UpdateBean
import ak.im.sdk.manager.AccountManager
import ak.im.sdk.manager.EnterpriseManager
import ak.im.sdk.manager.SessionManager
import ak.im.sdk.manager.UpdateManager
import ak.im.sdk.manager.XMPPConnectionManager
import ak.im.ui.view.UpdateDialog
import ak.im.uitls.AKCAppConfiguration
import ak.im.utils.AkeyChatUtils
import ak.im.utils.EventBusHelper
import ak.im.utils.FileUtil
import ak.im.utils.Log
import ak.im.utils.StringUtils
import ak.presenter.impl.ChooseEnterprisePresenterImpl
import ak.view.AKeyDialog

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSONObject

import ak.im.utils.DensityUtils

import events.ChooseEnterpriseDoneEvent
import events.CloseChooseEnterpriseEvent
import events.LoginInputEvent
import event.ServerIdEvent

import extensions.gone
import extensions.visible
import contracts.ChooseEnterpriseView


import kotlinx.android.synthetic.main.activity_new_choose_enterprise.*

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import presenter.ChooseEnterprisePresenter

import java.util.regex.Pattern
import ak.im.R

class NewChooseEnterpriseActivity : OldActivity(), ChooseEnterpriseView {
    /**
     * Set only by handleUpdateDialog2, so destroy dismisses that dialog alone; the dialogs made in
     * checkUpdate and checkUpdateForId are not kept here.
     */
    private var updateDialog: UpdateDialog? = null
    private lateinit var presenter: ChooseEnterprisePresenter

    var isCanceledDiscover = false
    /**
     * Set together with tempServerId by a ServerIdEvent, then read and reset in
     * queryEnterpriseFail, so a pending id triggers at most one update check.
     */
    var needCheckUpdate = false
    /**
     * False when the intent extra "must_search" equals "must_search"; the title back button then
     * does nothing and the hardware back key takes the onKeyDown path.
     */
    var canBack: Boolean = true
    /**
     * True after clickScan and reset by onSureClick. It decides the isScan extra on the "unUse"
     * failure path, the boxtalk scan flag on the server, and whether LoginInputEvent carries the
     * typed name.
     */
    private var fromScan = false
    var tempServerId = ""

    private var purpose: String? = null

    /**
     * Lets showRestore run its search and dialog at most once per activity instance.
     */
    var needShow = true
    // 避免多次扫描之后数据集一直累加
    val map = ArrayList<JSONObject>()

    companion object {
        private const val TAG = "ChooseEnterpriseActivity"
    }

    /**
     * Cache of the last backup search. showPopWindowForRestore searches only while it is empty,
     * and showRestore replaces it with a non-empty result.
     */
    var restoreList = ArrayList<JSONObject>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_choose_enterprise)
        title_view.text = getString(R.string.new_choose_enterprise_title, getString(R.string.app_name))
        hint_view.text = getString(R.string.new_choose_enterprise_hint, getString(R.string.app_name))
        about_boxtalk.gone()
        // refreshView creates the lateinit presenter, so this must run before any click or event
        // handler can call into it.
        refreshView()
        EventBusHelper.register(this)
        restoreBtn.setOnClickListener(::onRestoreClick)

        // In non-Chinese locales the restore button is placed below the search title by adding a
        // rule to its existing layout params.
        if(!FileUtil.currentLanguageIsChinese(this)){
            val params = restoreBtn.layoutParams as RelativeLayout.LayoutParams
            params.addRule(RelativeLayout.BELOW,R.id.search_title)
        }
    }

    /**
     * Asks for POST_NOTIFICATIONS only on API 33 and above, and only while notifications are
     * disabled; 101 is the request code.
     */
    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val ns = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (!ns.areNotificationsEnabled()) {
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 101)
            }
        }
    }

    /**
     * A null token means there is no window to take the keyboard from, so nothing is done.
     */
    private fun hideKeyboard(token: IBinder?) {
        if (token != null) {
            val im = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    /**
     * Unlike checkUpdate, this does not start a version check. It only reacts to whatever
     * UpdateBean the shared LiveData delivers.
     */
    private fun handleUpdateDialog2() {
        Log.d("jdoe", "invoke handleUpdateDialog()")
        val activity = iBaseActivity
        val updateDialog2 = UpdateDialog(activity)
        this.updateDialog = updateDialog2
        UpdateManager.getInstance().updateBeanLiveData.observe(this) {
            onUpdateBeanChanged(updateDialog2, it)
        }
    }

    private fun refreshView() {
        canBack = intent.getStringExtra("must_search") != "must_search"
        purpose = intent.getStringExtra("purpose")
        // A new presenter is built on each call, with this activity as its view.
        presenter = ChooseEnterprisePresenterImpl(this)
        presenter.init()
    }

    /**
     * Removing the observers first makes this a one-shot reaction. It removes every observer this
     * activity holds on that LiveData, including any from checkUpdate. An upgrade value of 0 shows
     * nothing, and any other value shows the dialog and records that it was shown automatically.
     */
    private fun onUpdateBeanChanged(updateDialog2: UpdateDialog, cueVersion: UpdateBean?) {
        UpdateManager.getInstance().updateBeanLiveData.removeObservers(this@NewChooseEnterpriseActivity)
        Log.d("jdoe", "UpdateBean changed")
        if (cueVersion != null && cueVersion.upgrade != 0) {
            updateDialog2.init()
            UpdateManager.getInstance().setHasShownAuto(true)
        }
    }

    private fun onBackClick(v: View?) {
        if (canBack)
            finish()
    }

    override fun initView() {
        // The update check and the notification request run only when the intent says the user
        // came from the transition screen.
        if (intent.getBooleanExtra("enter_choose_enterprise_from_transition", false)) {
            handleUpdateDialog2()
            requestNotificationPermission()
        }

        tv_title_back.setOnClickListener(::onBackClick)
        // Only the ENTER key-down is consumed. Other keys and the matching key-up return false so
        // normal handling continues.
        edit_enterprise_name.setOnKeyListener { view, keyCode, keyEvent ->
            if (keyEvent.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                hideKeyboard(view.windowToken)
                queryEnterpriseFromInput()
                true
            } else {
                false
            }
        }

        sure.setOnClickListener(::onSureClick)

        if (AKCAppConfiguration.hideScan()) {
            choose_enterprise_scan.gone()
        }

        choose_enterprise_scan.setOnClickListener(::onScanClick)

        // Starts disabled; the watcher below enables it once the field holds text.
        sure.isEnabled = false
        edit_enterprise_name.addTextChangedListener(object : TextWatcher {
            var oldContent = ""
            override fun afterTextChanged(s: Editable?) {
                // Any CJK unified ideograph reverts the field to the text captured in
                // beforeTextChanged. Example: with "abc" in the field, typing one such character
                // restores "abc" and puts the cursor at 3. The setText call fires the watcher
                // again, but the restored text has no such character, so it stops after one pass.
                if (Pattern.compile("[\u4e00-\u9fa5]").matcher(s.toString()).find()) {
                    edit_enterprise_name.setText(oldContent)
                    edit_enterprise_name.setSelection(edit_enterprise_name.text.length)
                }
                // Checked after any revert, so the button follows the text that actually stays in
                // the field.
                sure.isEnabled = edit_enterprise_name.text.isNotEmpty()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                oldContent = s.toString()

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
    }

    @SuppressLint("CheckResult")
    private fun queryEnterpriseFromInput() {
        val query = edit_enterprise_name!!.text.toString()
        // "osscenter:" is 10 characters, so substring(10) keeps the rest; "osscenter:host" stores
        // "host". "cancel" is stored too, just with a different toast, and no enterprise query is
        // made.
        if (query.indexOf("osscenter:") == 0) {
            val inputStr = query.substring(10)
            AccountManager.getInstance().setOssCenterHost(inputStr)
            if ("cancel" == inputStr) {
                iBaseActivity.showToast("取消测试运维中心")
            } else {
                iBaseActivity.showToast(resources.getString(R.string.set_test_oss_center_success))
            }
            return
        }
        // Clears the previous hint so a stale message is not shown next to the new query.
        hintTV.text = ""
        // Empty or whitespace-only input is ignored; the trim drops every character at or below
        // the space code.
        if (!StringUtils.isEmptyString(query) && query.trim { it <= ' ' }.isNotEmpty()) {
            try {
                presenter.queryEnterprise(StringUtils.toSemiangle(query.trim { it <= ' ' }), false)

            } catch (e: IllegalArgumentException) {
                val mes = getString(R.string.please_check_your_network_configure)
                queryEnterpriseFail(mes)
            }
        }
    }

    private fun onSureClick(v: View) {
        // A typed query is never a scan, so the scan flag set by clickScan is reset first.
        fromScan = false
        hideKeyboard(v.windowToken)
        val content2 = edit_enterprise_name.text.toString()
        // "m5m#debug#" is also 10 characters, so substring(10) is the URL after the prefix. The
        // "cancel" form stores a fixed base instead, and neither form runs a query.
        if (content2.startsWith("m5m#debug#")) {
            if (content2.startsWith("m5m#debug#cancel")) {
                AccountManager.getInstance().setM5MBase("b.server.example")
                iBaseActivity.showToast("取消成功")
            } else {
                val url = content2.substring(10)
                Log.d("asmith", "m5 url is $url")
                AccountManager.getInstance().setM5MBase(url)
                iBaseActivity.showToast("设置测试M5M成功")
            }
            return
        }
        queryEnterpriseFromInput()

    }

    private fun onScanClick(v: View) {
        clickScan(v)
    }

    /**
     * Starts a version check and registers an observer that stays for the activity's lifecycle, so
     * every later UpdateBean with a non-zero upgrade shows the dialog.
     */
    override fun checkUpdate() {
        // 检查更新
        val activity = iBaseActivity
        val updateDialog2 = UpdateDialog(activity)
        updateDialog2.startCheckVersion(true)
        UpdateManager.getInstance().updateBeanLiveData.observe(this) {
            showUpdateDialogIfUpgrade(updateDialog2, it)
        }
    }

    private fun showUpdateDialogIfUpgrade(updateDialog2: UpdateDialog, updateBean: UpdateBean?) {
        if (updateBean == null || updateBean.upgrade == 0) {
            return
        }
        updateDialog2.init()
        UpdateManager.getInstance().setHasShownAuto(true)
    }

    private fun showUpdateDialogForId(updateDialog2: UpdateDialog, updateBean: UpdateBean?) {
        if (updateBean == null || updateBean.upgrade == 0) {
            return
        }
        updateDialog2.init()
        UpdateManager.getInstance().setHasShownAuto(true)
    }

    /**
     * Same flow as checkUpdate but passes a server id to the version check. It is called from
     * queryEnterpriseFail when a ServerIdEvent left an id pending.
     */
    fun checkUpdateForId(id: String) {
        // 检查更新
        val activity = iBaseActivity
        val updateDialog2 = UpdateDialog(activity)
        updateDialog2.startCheckVersion(true, id)
        UpdateManager.getInstance().updateBeanLiveData.observe(this) {
            showUpdateDialogForId(updateDialog2, it)
        }
    }

    override fun clearSearchInput() {
        edit_enterprise_name.setText("")
    }

    override fun showQueryDialog() {
        iBaseActivity.showPGDialog(null, getString(R.string.querying_pls_wait))
    }

    override fun dismissQueryDialog() {
        iBaseActivity.dismissPGDialog()
    }

    override fun queryEnterpriseFail(des: String) {
        // "unUse" goes to the activation screen instead of an error dialog and returns early, so
        // tempServerId and needCheckUpdate stay as they were.
        if ("unUse" == des) {
            val intent = Intent(this, BoxTalkActivitedActivity::class.java)
            intent.putExtra("isScan", fromScan)
            startActivity(intent)
            dismissQueryDialog()
            return
        }
        dismissQueryDialog()
        // The boxtalk flavor always shows a plain alert. Otherwise, a message equal to
        // login_failed_hint_8 offers a jump to phone settings, and any other message gets a
        // single-button dialog.
        if (isFlavor("boxtalk")) {
            iBaseActivity.showAlertDialog(des) {
                iBaseActivity.dismissAlertDialog()
            }
        } else if (des.isNotEmpty() && des == getString(R.string.login_failed_hint_8)) {
            iBaseActivity.showAlertDialog(des, getString(R.string.go_setting), getString(R.string.cancel),
                    View.OnClickListener {
                        iBaseActivity.dismissAlertDialog()
                        AkeyChatUtils.gotoPhoneSetting()
                    }, View.OnClickListener {
                iBaseActivity.dismissAlertDialog()
            })
        } else {
            val dialog = AKeyDialog(this)
            dialog.setTip(des)
            dialog.setPositiveButton(getString(R.string.know)) {
                dialog.dismiss()
            }
            dialog.show()
        }
        // A server id delivered earlier by ServerIdEvent gets one update check here, then both
        // fields are cleared.
        if (tempServerId.isNotEmpty() && needCheckUpdate) {
            checkUpdateForId(tempServerId)
        }
        tempServerId = ""
        needCheckUpdate = false
        iBaseActivity.closeInput()
    }

    override fun showTrialServer() {

    }

    override fun displayServerInfoView(info: EnterpriseInfo) {

    }

    override fun hideServerInfoView() {

    }

    override fun displaySelectView() {


    }

    override fun hideSelectView() {


    }

    override fun hint(hint: String) {
        hintTV.text = hint
    }

    /**
     * A null purpose stays null, an empty one becomes "scan_server", and any other value is passed
     * to the scanner unchanged.
     */
    fun clickScan(v: View) {
        fromScan = true
        var tempPurpose = purpose
        if (tempPurpose == null) {
            tempPurpose = null
        } else if (tempPurpose.isEmpty()) {
            tempPurpose = "scan_server"
        }
        AkeyChatUtils.startQRCodeScanActivity(iBaseActivity, tempPurpose)
    }

    override fun getIBase(): ActivityBaseApi {
        return iBaseActivity
    }

    /**
     * Dismisses only the dialog held in updateDialog; with none held, nothing happens.
     */
    override fun destroy() {
        updateDialog?.dismissAll()
    }

    override fun queryEnterpriseSuccess(info: EnterpriseInfo) {
        // The logo download runs off the main thread, and all state changes follow on the UI
        // thread once it returns.
        doAsync {
            AkeyChatUtils.downloadServerIcon(info.enterpriseLogoUrl, info.enterpriseID)
            runOnUiThread {
                // The database and session are destroyed before the chosen server is installed,
                // and the connection is reset afterwards. When tmpServer is null, the login
                // configuration keeps its current server.
                DatabaseHelper.destroy()
                SessionManager.getInstance().destroy()
                val server = EnterpriseManager.getInstance().tmpServer
                if (server != null) {
                    AccountManager.getInstance().getmLoginCfg().server = server
                    if (isFlavor("boxtalk"))
                        AccountManager.getInstance().getmLoginCfg().server.setScan(fromScan)
                }
                presenter.chooseEnterprise()
                AccountManager.getInstance().server.setEffective(false)
                XMPPConnectionManager.getInstance().resetConnection()
                AKApplication.removeAndCloseTransitionActivity()
                EventBusHelper.sendEvent(ChooseEnterpriseDoneEvent())
                // After a scan the login input event carries an empty name; otherwise it carries
                // the text typed in the field.
                EventBusHelper.sendEvent(LoginInputEvent(if (fromScan) "" else edit_enterprise_name.text.toString()))
                UpdateManager.getInstance().checkUpdate(false, null)
                dismissQueryDialog()
                finish()
            }
        }
    }

    /**
     * Unregistering stops event bus delivery to this finishing activity.
     */
    override fun onDestroy() {
        destroy()
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    private fun onRestoreClick(v: View?){
        val needPermission = AkeyChatUtils.handlePermissionDenied(iBaseActivity, getString(R.string.no_history_for_request,
                AKApplication.getAppName()),
                Manifest.permission.READ_EXTERNAL_STORAGE, true)
        // When the helper reports that a request is needed, the storage or media permissions are
        // requested. Otherwise the list opens only if READ_EXTERNAL_STORAGE is already granted,
        // and nothing happens when it is not.
        if (needPermission) {
            val rxPermissionR = iBaseActivity.getRxPermissions()
            // On API 33+, the media permissions take the place of READ_EXTERNAL_STORAGE.
            // requestEach emits one result per permission; the first granted one opens the list
            // (once, so the backups are not shown in several stacked dialogs).
            val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                rxPermissionR.requestEach(
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            } else {
                rxPermissionR.requestEach(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            }
            r.filter { it.granted }.take(1).subscribe {
                showPopWindowForRestore()
            }
        } else if (AkeyChatUtils.judgeThePermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            showPopWindowForRestore()
        }
    }
    /**
     * map is cleared before the background work and refilled on the UI thread, so repeated calls
     * do not stack old entries. A search failure is only printed, and the dialog still opens with
     * whatever restoreList holds, possibly nothing. Each row's phone comes from one fixed key of
     * the backup JSON, and the row order matches map for RestoreItemClickListener.
     */
    fun showPopWindowForRestore() {
        map.clear()
        doAsync {
            try {
                if (restoreList.size == 0)
                    restoreList = FileUtil.searchRestoreFile()
            } catch (ex: Throwable) {
                ex.printStackTrace()
            }
            uiThread {
                map.addAll(restoreList)
                val dialog = Dialog(this@NewChooseEnterpriseActivity)
                val view = layoutInflater.inflate(R.layout.restore_layout, null)
                val list = view.findViewById<RecyclerView>(R.id.list)
                val accountList = arrayListOf<AccountInfo>()
                map.forEach { item ->
                    val info = AccountInfo()
                    info.phone = item.getString("25924daa3e3520b2d5fd84f72ff05fbb")
                    accountList.add(info)
                }
                val restoreAccountAdapter = RestoreAccountAdapter(this@NewChooseEnterpriseActivity, accountList)
                list.adapter = restoreAccountAdapter
                list.layoutManager = LinearLayoutManager(this@NewChooseEnterpriseActivity)
                restoreAccountAdapter.setListener(RestoreItemClickListener(this@NewChooseEnterpriseActivity))
                view.findViewById<LinearLayout>(R.id.cancel).setOnClickListener { dialog.dismiss() }
                dialog.setContentView(view)
                dialog.show()
            }
        }
    }

    /**
     * Entries that throw while parsed are skipped, and shownList keeps only the parsed ones, so a
     * row's tag index points into shownList and not into localList.
     */
    private fun showRestoreDialog(localList: ArrayList<JSONObject>) {
        restoreBtn.visible()
        val dialog = Dialog(this@NewChooseEnterpriseActivity)
        val view = layoutInflater.inflate(R.layout.restore_layout, null)
        val list = view.findViewById<RecyclerView>(R.id.list)
        val cancel = view.findViewById<LinearLayout>(R.id.cancel)
        val acountList = arrayListOf<AccountInfo>()
        val shownList = arrayListOf<JSONObject>()
        localList.forEach {
            try{
                val info = AccountInfo()
                info.phone = it.getString("25924daa3e3520b2d5fd84f72ff05fbb")
                val server = Server.loads(it.getString("c3efa684ec28a6ccfc9ca0a1f855c479"))
                info.serverId=server.enterpriseId
                val infoType = it.getIntValue("4eef1db24e30556f9efc3673b4535ba8")
                // An info type of 1 or 3 marks the entry as a user phone; any other value leaves
                // the flag false.
                val isSingleUserEmail = (infoType == 3  || infoType == 1)
                info.isUserPhone = isSingleUserEmail
                acountList.add(info)
                shownList.add(it)
            }catch (ex:Throwable){
                ex.printStackTrace()
            }
        }
        val restoreAccountAdapter = RestoreAccountAdapter(this, acountList)
        list.adapter = restoreAccountAdapter
        list.layoutManager = LinearLayoutManager(this)
        list.addItemDecoration(DividerItemDecoration(this,
                DividerItemDecoration.VERTICAL))
        restoreAccountAdapter.setListener(View.OnClickListener {
            // Restores the chosen backup, closes the launcher activity, starts a new
            // AKeyLauncherActivity and finishes this screen.
            AccountManager.getInstance().newRestoreChoosedDate(shownList[it?.tag as Int])
            AKApplication.finishLaucherActivity()
            this@NewChooseEnterpriseActivity.startActivity(Intent(this@NewChooseEnterpriseActivity, AKeyLauncherActivity::class.java))
            finish()
        })
        cancel.setOnClickListener { dialog.dismiss() }
        val layoutParams = list.layoutParams as LinearLayout.LayoutParams
        // More than 7 accounts fixes the list at 400dp so it scrolls; with 8 entries it is 400dp,
        // and with 7 it wraps its content.
        layoutParams.height = if (acountList.size > 7) DensityUtils.dipToPx(this, 400f) else LinearLayout.LayoutParams.WRAP_CONTENT
        list.layoutParams = layoutParams
        dialog.setContentView(view)
        // The dialog sits at the bottom at full width with a transparent background, and it closes
        // only through cancel or a row click.
        dialog.setCanceledOnTouchOutside(false)
        val params = dialog.window?.attributes
        params?.windowAnimations = R.style.AnimBottom
        view.apply {
            setFitsSystemWindows(true)
        }
        dialog.setContentView(view)
        dialog.window?.setBackgroundDrawable(ColorDrawable(0))
        dialog.window?.decorView?.setPadding(0, 0, 0, 0)
        dialog.window?.setGravity(Gravity.BOTTOM)
        dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.show()
    }

    /**
     * Runs once per instance. When the search finds no backups nothing is shown; otherwise the
     * result is cached in restoreList so a later popup reuses it without searching again.
     */
    fun showRestore() {
        if (!needShow)
            return
        needShow = false
        doAsync {
            val localList = FileUtil.searchRestoreFile()
            if (localList.size == 0) return@doAsync
            restoreList = localList
            runOnUiThread {
                showRestoreDialog(localList)
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // When back is not allowed, the key finishes the first other activity in the application's
        // list (only one), then this one, and the event is reported as not handled.
        if (keyCode == KeyEvent.KEYCODE_BACK && !canBack) {
            val activityList = AKApplication.getActivityList()
            if (activityList != null) {
                for (n in activityList) {
                    val aNode = n.get()
                    if (aNode === this) {
                        continue
                    }
                    aNode!!.finish()
                    break
                }
            }
            finish()
            return false
        }
        return super.onKeyDown(keyCode, event)

    }

    /**
     * Loads the server carried by the event, reports completion and closes this screen without
     * running a query.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(enterpriseChooseActivity: CloseChooseEnterpriseEvent) {
        presenter.loadServer(enterpriseChooseActivity.s)
        EventBusHelper.sendEvent(ChooseEnterpriseDoneEvent())
        finish()
    }

    /**
     * Only a non-empty timeout error reaches the failure UI.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: DiscoverTimeOutException) {
        if (event.error!!.isNotEmpty()) {
            queryEnterpriseFail(event.error.toString())
        }
    }

    /**
     * The id is kept for one update check on the next query failure, and empty ids are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ServerIdEvent) {
        if (event.id.isNotEmpty()) {
            tempServerId = event.id
            needCheckUpdate = true
        }
    }

}
