/*
 * Feedback screen whose submit button either runs a hidden debug command typed into the text box
 * or, for any other input including empty, shows a progress dialog and compresses the logs on a
 * background thread. Commands are matched in a fixed order inside the click handler and then in
 * handleDebugCommand, and each match returns before log compression. Upload results arrive as
 * EventBus events, so the activity registers in onCreate and unregisters in onDestroy. A success
 * event carrying a path starts another upload through FeedbackPresenter, while an empty path or a
 * failure ends the flow with a toast.
 */
package ak.im

import ak.db.KeyValueStore
import ak.im.module.AKCDiscoverNode
import ak.im.module.AKTextLengthInputFilter
import ak.im.module.AkeyChatX509PrivateCA
import ak.im.sdk.manager.AccountManager
import ak.im.ui.activity.NewChooseEnterpriseActivity
import ak.im.ui.activity.SwipeBackActivity
import ak.im.uitls.AKCAppConfiguration
import ak.im.utils.EventBusHelper
import ak.im.utils.FileUtil
import ak.im.utils.Log

import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.TextView

import events.UploadFailedEvent
import events.UploadSuccessEvent

import com.jakewharton.rxbinding2.view.RxView

import app.AppContextProvider

import feedback.FeedbackPresenter
import feedback.FileDownloader

import java.io.File
import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync

class FeedBackActivity : SwipeBackActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feed_back)
        // Caps the input with a filter given 200 as its limit and a message formatted with the
        // same number, so both must be changed together.
        findViewById<EditText>(R.id.contentInput).filters = arrayOf<InputFilter>(AKTextLengthInputFilter(200, getString(R.string.code_login_11, 200)))
        // Registration must happen before any upload so that the two onEventMainThread handlers
        // receive the results; it is undone in onDestroy.
        EventBusHelper.register(this)

        findViewById<TextView>(R.id.back).setOnClickListener { this.onBackClick(it) }
        // throttleFirst drops taps that arrive within one second of the last accepted one, so a
        // double tap cannot start two compressions.
        RxView.clicks(findViewById<TextView>(R.id.btn)).throttleFirst(1, TimeUnit.SECONDS)
                .`as`(bindAutoDispose())
                .subscribe {
                    val content = findViewById<EditText>(R.id.contentInput).text
                    // Debug commands are checked only for non-empty text; empty input goes
                    // straight to log compression below.
                    if (!((content == null) || (content.isEmpty()))) {

                        //------------------for debug-------------
                        val content = findViewById<EditText>(R.id.contentInput).text.toString()
                        // The prefix is 10 characters long, so substring(10) keeps everything
                        // after it: m5m#debug#host gives host. The cancel form is tested first
                        // because it also starts with the prefix.
                        if (content.startsWith("m5m#debug#")) {
                            if(content.startsWith("m5m#debug#cancel")){
                                AccountManager.getInstance().setM5MBase("b.msgvendor.example")
                                iBaseActivity.showToast("取消成功")
                            }else{
                                val url = content.substring(10)
                                Log.d("lkxc", "m5 url is $url")
                                AccountManager.getInstance().setM5MBase(url)
                                iBaseActivity.showToast("设置测试M5M成功")
                            }
                            return@subscribe
                        }
                       var ossc=content
                       // indexOf == 0 is a prefix test. osscenter: is also 10 characters, so
                       // osscenter:abc stores abc. The suffix is passed to setOssCenterHost even
                       // when it is cancel; only the toast text differs.
                       if( ossc.indexOf("osscenter:")==0){
                              var ossC=ossc.substring(10)
                              AccountManager.getInstance().setOssCenterHost(ossC)
                           if("cancel"==ossC){
                               iBaseActivity.showToast("取消测试运维中心")
                           }else {
                               iBaseActivity.showToast(resources.getString(R.string.set_test_oss_center_success))
                           }
                           return@subscribe
                        }
                        // Runs after the m5m and osscenter checks, so those prefixes win over
                        // anything handleDebugCommand would match.
                        if(handleDebugCommand(content))
                            return@subscribe
                        if ("#serverdebug#" == content) {
                            startActivity(Intent(this@FeedBackActivity, NewChooseEnterpriseActivity::class.java))
                            finish()
                            return@subscribe
                        }
                        // Builds a text with the local blacklist entries one per line and the
                        // pending-upload report as JSON, each section wrapped in marker lines, and
                        // shows it in DebugActivity.
                        if ("#blacklist#" == content) {
                            val blackListBuffer = StringBuffer("黑名单*-\n")
                            for (idReason in AccountManager.getInstance().blacklist) {
                                blackListBuffer.append(idReason + "\n")
                            }
                            blackListBuffer.append("-*\n")
                            Log.i("blacklist", "blacklist is $blackListBuffer")
                            blackListBuffer.append("异常上报*-\n")
                            val content = AccountManager.getInstance().needUploadBlacklist.toJSONString()
                            if (content.isNotEmpty()) {
                                blackListBuffer.append(content)
                            }
                            blackListBuffer.append("\n-*")

                            val intent = Intent(this, DebugActivity::class.java)
                            intent.putExtra("text", blackListBuffer.toString());
                            startActivity(intent)
                            return@subscribe
                        }

                        if ("blacklist#debug#cancel" == content) {
                            findViewById<EditText>(R.id.contentInput).setText("")
                            // Empties the in-memory list and then persists the now-empty list.
                            AccountManager.getInstance().blacklist.clear()
                            AccountManager.getInstance().saveBlackList()
                            iBaseActivity.showToast("已删除本地黑名单，使用内置黑名单")
                            return@subscribe
                        }
                        if ("#destroylist#" == content) {
                            var blacklistReport = AccountManager.getInstance().needUploadBlacklist.toJSONString()
                            // Keeps at most the first 10 characters of the report JSON. A
                            // 25-character report is stored as its first 10 characters, and a
                            // 7-character one is stored unchanged. The pending list is cleared
                            // afterwards.
                            blacklistReport = if (blacklistReport.length > 10) {
                                blacklistReport.substring(0, 10)
                            } else {
                                blacklistReport
                            }
                            AccountManager.getInstance().mmkv.putString("black_list_report", blacklistReport)
                            AccountManager.getInstance().needUploadBlacklist.clear()
                            return@subscribe
                        }
                        //------------------end----------------
                    }

                    Log.d("FeedBackActivity", "check content")
                    // The dialog stays up until an event handler dismisses it or finishes the
                    // activity.
                    iBaseActivity.showPGDialog(getString(R.string.waiting))
                    doAsync {
                        // Compression runs off the main thread, and its return value is not read
                        // here.
                        FileUtil.compressLogs(this@FeedBackActivity)
                    }
                }
    }

    /**
     * Returns true when content matched one of three commands and was handled. Otherwise it
     * returns false, so the caller keeps checking.
     */
    private fun handleDebugCommand(content:String):Boolean{
        if(content.startsWith("nodes#debug#")){
            iBaseActivity.showPGDialog(AppContextProvider.get().getString(R.string.waiting))
            // replace removes every occurrence of the prefix, leaving either the download link or
            // cancel, which drops the test nodes.
            val urlPath = content.replace("nodes#debug#","")
            if("cancel"==urlPath){
                AKCDiscoverNode.clearNodesCache()
                iBaseActivity.dismissPGDialog()
                iBaseActivity.showAlertDialog("已退出测试节点"){
                   dismissAlert(it)
                }
                // Only cancel clears the flag here; SetTestNodeTask sets it to true after a file
                // parses into a non-empty node list.
                AccountManager.getInstance().useTestNodes = false

            } else {
                val file = File(FileUtil.getTestNodeFilePath())
                // Downloads into the fixed test node file path. The progress dialog shown above is
                // left open here.
                FileDownloader(urlPath, FeedBackActivityCallback()).startDownloadFile(file,SetTestNodeCallback(file,this))
            }
            return true
        }else if(content.startsWith("config#debug#")){//使用测试配置
            // Takes the text after the last #. config#debug#cancel gives cancel; any other suffix,
            // even an empty one, enables the test configuration.
            val cmd = content.split("#").last()
            if("cancel"==cmd){//取消使用测试配置
                iBaseActivity.showAlertDialog("已取消使用测试配置"){
                    this.onCancelConfigDebugClick(it)
                }
            }else{//使用测试配置
                iBaseActivity.showAlertDialog("已使用测试配置") {
                    this.onEnableConfigDebugClick(it)
                }
            }
            return true
        }else if(content=="#certdebug#"){
            // Shows the local certificate info text in DebugActivity.
            val intent = Intent(iBaseActivity.context, DebugActivity::class.java)
            intent.putExtra("text", AkeyChatX509PrivateCA.localCertInfo());
            iBaseActivity.context.startActivity(intent)
            return true
        }
        return false
    }
    private fun dismissAlert(view:View){
        iBaseActivity.dismissAlertDialog()
    }
    private fun onCancelConfigDebugClick(view:View){
      iBaseActivity.dismissAlertDialog()
      // Stores the flag, then reloads the configuration so the change takes effect at once.
      // Dismissing first closes the alert that triggered this.
      KeyValueStore.KV().putBoolean("configdebug",false)
      AKCAppConfiguration.initConfig()
    }
    private fun onEnableConfigDebugClick(view:View){
        iBaseActivity.dismissAlertDialog()
        KeyValueStore.KV().putBoolean("configdebug",true)
            AKCAppConfiguration.initConfig()
    }

    private fun onBackClick(view: View) {
        finish()
    }


    private fun uploadLogs(event: String) {
        val presenter = FeedbackPresenter(this)
        // The event string is appended as the last path segment of a fixed log host.
        val url = "https://applogs.pro.vendorchat.example/$event"

        iBaseActivity.showPGDialog(R.string.please_wait)
        val content = findViewById<EditText>(R.id.contentInput).text.toString()
        presenter.queryApplyInfo(if (content.isEmpty()) "" else content, url)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: UploadSuccessEvent) {
        // An empty url means there is nothing more to upload, so the activity reports success and
        // closes. Otherwise the url goes to uploadLogs, which keeps a progress dialog shown.
        if (event.url.length == 0) {
            Log.d("FeedBackActivity", "empty")
            iBaseActivity.showToast(getString(R.string.submit_success))
            finish()
        } else {
            Log.d("FeedBackActivity", "success")
            uploadLogs(event.url)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: UploadFailedEvent) {
        Log.d("FeedBackActivity", "failed")
        // Failure keeps the activity open with the typed text intact so the user can retry.
        iBaseActivity.dismissPGDialog()
        iBaseActivity.showToast(getString(R.string.submit_failed))
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.unregister(this)
    }

    /**
     * Public hook that empties the input box and shows describe as a toast.
     */
    fun clear(describe: String) {

        findViewById<EditText>(R.id.contentInput).text.clear()
        iBaseActivity.showToast(describe)
    }
}
