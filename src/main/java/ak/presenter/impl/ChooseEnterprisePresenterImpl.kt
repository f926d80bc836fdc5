/*
 * Presenter for the screen where the user picks an enterprise server: it turns the typed id into a
 * server lookup and drives the ChooseEnterpriseView with the result. queryEnterprise first lets
 * handleDebugId intercept special ids. It then normalizes the input and asks AKCDiscoverManager
 * for the server, and in the callback it either stores the server and reports success or maps the
 * error code to a failure message or dialog. The enterpriseInfo field is filled by a successful
 * query or by loadServer, and chooseEnterprise later passes it on to EnterpriseManager, so one of
 * those must succeed first.
 */
package ak.presenter.impl

import ak.im.DebugActivity
import ak.im.module.AKCDiscoverInstance
import ak.im.module.AKCDiscoverNode
import ak.im.module.AkeyChatX509PrivateCA
import ak.im.module.EnterpriseInfo
import ak.im.module.Server
import ak.im.module.ServerNetInfo
import ak.im.module.ServerErr
import ak.im.module.ServerInvalid
import ak.im.sdk.manager.AKCDiscoverManager
import ak.im.sdk.manager.AccountManager
import ak.im.sdk.manager.EnterpriseManager
import ak.im.uitls.AKCCheckPoint
import ak.im.utils.FileUtil
import ak.im.utils.Log
import ak.im.utils.StringUtils
import ak.view.AKeyDialog
import android.content.Intent
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.core.content.ContextCompat
import feedback.FileDownloader
import contracts.ChooseEnterpriseView
import app.AppContextProvider
import java.io.File
import java.util.Locale
import presenter.ChooseEnterprisePresenter
import ak.im.R

class ChooseEnterprisePresenterImpl(mView: ChooseEnterpriseView) : ChooseEnterprisePresenter{

    /**
     * Holds the last successfully parsed server; null until queryEnterprise succeeds or loadServer
     * parses a server.
     */
    private var enterpriseInfo: EnterpriseInfo? = null

    private val view: ChooseEnterpriseView

    init {
        this.view = mView
    }

    /**
     * Builds "<click-here word> <trial server text>", with the click handler and the green colour
     * covering only the leading word. For example, a word of length 10 gets spans over characters
     * 0 to 9. Tapping the word runs queryEnterprise with an empty id and retry false.
     */
    override val trailServerSpannableString: SpannableString
        get() {
            val word = view.iBase.activity.getString(R.string.tv_click_here)
            var text = "$word ${view.iBase.activity.getString(R.string.tv_trial_server)}"
            val spannableString = SpannableString(text)
            val foregroundColorSpan = ForegroundColorSpan(ContextCompat.getColor(view.iBase.context, R.color.green_68))
            val textPaint = TextPaint()
            textPaint.isUnderlineText = false
            val clickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    queryEnterprise("", false)
                }
            }
            spannableString.setSpan(clickableSpan, 0, word.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            spannableString.setSpan(foregroundColorSpan, 0, word.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            return spannableString
        }

    /**
     * 初始化
     */
    override fun init() {
        view.initView()
        view.hideServerInfoView()
        view.displaySelectView()
        showTrialServerIfNeeded()

    }

    private fun showTrialServerIfNeeded() {
        val trialServerAddress = ""
        if (trialServerAddress.isEmpty().xor(true)) {
            view.showTrialServer()
        }
    }

    /**
     * Passes whatever enterpriseInfo holds, which may be null if no query or loadServer has
     * succeeded yet.
     */
    override fun chooseEnterprise() {
        EnterpriseManager.getInstance().chooseEnterprise(enterpriseInfo)
    }

    /**
     * Goes back from the server info view to the select view; enterpriseInfo is kept until the
     * next success.
     */
    override fun chooseEnterpriseAgain() {
        view!!.hideServerInfoView()
        view!!.displaySelectView()
    }

    /**
     * Restores a server from its serialized form via Server.loads. Empty or unparsable input only
     * logs a warning and returns, leaving enterpriseInfo and the view unchanged.
     */
    override fun loadServer(serverData: String) {
        if (TextUtils.isEmpty(serverData)) {
            Log.w("ChooseEnterprisePresenterImpl", "server data is null")
            return
        }
        val server = Server.loads(serverData)
        if (server == null) {
            Log.w("ChooseEnterprisePresenterImpl", "server is null")
            return
        }
        enterpriseInfo = EnterpriseManager.getInstance().parseEnterpriseInfo(server)
        view!!.queryEnterpriseSuccess(enterpriseInfo!!)
    }

    /**
     * Returns true when the id was consumed as a debug command, so queryEnterprise skips the
     * normal lookup. With the "nodes#debug#" prefix, the remainder is either "cancel", which
     * clears the cached discover nodes and shows an alert, or a download source written to the
     * test-node file. The exact id "#certdebug#" opens DebugActivity with the local certificate
     * info.
     */
    private fun handleDebugId(id: String): Boolean {
        if (id.startsWith("nodes#debug#")) {
            view.iBase.showPGDialog(AppContextProvider.get().getString(R.string.waiting));
            val new = id.replace("nodes#debug#","");

            if ("cancel".equals(new)) {
                AKCDiscoverNode.clearNodesCache()
                view.iBase.dismissPGDialog()
                view.iBase.showAlertDialog("已退出测试节点"){
                    view.iBase.dismissAlertDialog()
                }
            } else {
                val file = File(FileUtil.getTestNodeFilePath())
                FileDownloader(new, TestNodeCallback()).startDownloadFile(file, SetTestNodeCallback(file, this))
            }
            return true;
        } else if ("#certdebug#" == id) {
            val intent = Intent(view.iBase.context, DebugActivity::class.java)
            intent.putExtra("text", AkeyChatX509PrivateCA.localCertInfo())
            view.iBase.context.startActivity(intent)
            return true;
        }
        return false
    }

    /**
     * 查询服务器的验证
     */
    override fun queryEnterprise(id: String,retry:Boolean) {

        // Debug ids never reach the progress dialog or the network lookup.
        if (handleDebugId(id)) {
            return
        }
        view.showQueryDialog()
        // All later steps (cache reset, lookup, logging, userInput) use this normalized form, not
        // the raw id.
        val string = StringUtils.toSemiangle(id!!)
        val inst = AKCDiscoverInstance.queryDiscoverInstanceBy(string)
        // If a discover instance is already cached for this input, each of its ServerNetInfo
        // entries is reset with the input and the instance is saved before the lookup starts.
        if (inst != null) {
            val len = inst.server_net_info.size
            for (idx in 0 until len) {
                val ni = inst.server_net_info[idx] as ServerNetInfo
                ni.reSet(string)
            }
            inst.save()
        }
        // Starts a timing checkpoint that the callback ends, so the logged duration covers the
        // whole getServer call.
        AKCCheckPoint.initCheckActionSinglePoint("CHECKPOINT_MANUAL_IDP")
        AKCDiscoverManager.instance.getServer(string, 1, {
            res ->
            val cost = AKCCheckPoint.endCheckActionSinglePoint("CHECKPOINT_MANUAL_IDP")

            // The log gets the lowercased id, plus the total time and t=0 on success (code -1), or
            // t set to the error code on failure.
            if (cost != null) {
                var costDict: Map<String, String>
                if (res!!.error.code == -1) {
                    costDict = mapOf(
                        "id" to string.lowercase(Locale.ROOT),
                        "tt" to cost.totalTime().toString(),
                        "t" to "0"
                    )
                } else {
                    costDict = mapOf(
                        "id" to string.lowercase(Locale.ROOT),
                        "t" to res.error.code.toString()
                    )
                }
                AKCCheckPoint.aliyunLog(costDict, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_MANUALIDPARSEDURATION.value)
            }
            // Code -1 is the success path: the input is recorded on the server, the server is
            // saved as the account's server info, and the parsed EnterpriseInfo is kept for
            // chooseEnterprise.
            if (res!!.error.code == -1) {
                res.server?.userInput = string
                AccountManager.getInstance().setAndSaveServerInfo(res?.server)
                enterpriseInfo = EnterpriseManager.getInstance().parseEnterpriseInfo(res?.server)
                view.queryEnterpriseSuccess(enterpriseInfo!!)
            } else if (res.error.code == 600000) {
                view.queryEnterpriseFail(res?.error?.description)
            } else if (!ServerInvalid(res.error.code) && !ServerErr(res.error.code)) {
                // Matching is done by comparing the error description with a localized string. A
                // match offers a retry, which reruns queryEnterprise with the same raw id and
                // retry flag.
                if (view?.iBase!!.getString(R.string.login_failed_hint_19).equals(res!!.error.description)) {
                    val dialog = AKeyDialog(view?.iBase?.context!!)
                    val can = AppContextProvider.get().getString(R.string.retry)
                    dialog.setPositiveButton(can) { _ ->
                        dialog.dismiss()
                        this@ChooseEnterprisePresenterImpl.queryEnterprise(id, retry)
                    }
                    val ok = AppContextProvider.get().getString(R.string.cancel)
                    dialog.setNegativeButton(ok) { _ ->
                        dialog.dismiss()
                        view?.dismissQueryDialog()
                    }
                    dialog.setCanceledOnTouchOutside(false)
                    dialog.setTip(res?.error?.description)
                    dialog.show()
                } else {
                    // b is true for the certificate_failed_search description, which changes the
                    // button to search_again and also clears the search input. Otherwise the
                    // button only confirms and closes the query dialog.
                    if (view!!.iBase.getString(R.string.certificate_failed).equals(res.error.description) ||
                        view!!.iBase.getString(R.string.certificate_failed_search).equals(res!!.error.description)
                    ) {
                        val b = view!!.iBase.getString(R.string.certificate_failed_search).equals(res!!.error.description)
                        val dialog = AKeyDialog(view!!.iBase.context)
                        val ok = AppContextProvider.get()
                            .getString(if (b) R.string.search_again else R.string.confirm)
                        dialog.setPositiveButton(ok) { _ ->
                            dialog.dismiss()
                            if (b) {
                                view!!.clearSearchInput()
                            }
                            view!!.dismissQueryDialog()
                        }
                        dialog.setCanceledOnTouchOutside(false)
                        dialog.setTip(res?.error?.description)
                        dialog.show()
                    } else {
                        view?.queryEnterpriseFail(res?.error?.description)
                    }
                }
            } else if (res.error.code == 65545) {
                val diaog = AKeyDialog(view!!.iBase!!.context)
                val know: String = AppContextProvider.get().getString(R.string.know)
                diaog.setPositiveButton(
                    know
                ) {
                    diaog!!.dismiss()
                    this@ChooseEnterprisePresenterImpl.view?.clearSearchInput()
                    this@ChooseEnterprisePresenterImpl.view?.dismissQueryDialog()
                }
                diaog!!.setCanceledOnTouchOutside(false)
                diaog.setTip(res.error.description)
                diaog.show()
            } else if (res.error.code == 65400) {
                val diaog = AKeyDialog(view!!.iBase!!.context)
                val know = AppContextProvider.get().getString(R.string.know)
                diaog.setPositiveButton(
                    know
                ) {
                    diaog.dismiss()
                    this@ChooseEnterprisePresenterImpl.view?.clearSearchInput()
                    this@ChooseEnterprisePresenterImpl.view?.dismissQueryDialog()
                    this@ChooseEnterprisePresenterImpl.view?.checkUpdate()
                }
                diaog!!.setCanceledOnTouchOutside(false)
                diaog.setTip(res.error.description)
                diaog.show()
            } else if (res.error.code == 65538) {
                val diaog = AKeyDialog(view!!.iBase!!.context)
                val know = AppContextProvider.get().getString(R.string.search_again)
                diaog.setPositiveButton(
                    know
                ) {
                    diaog.dismiss()
                    this@ChooseEnterprisePresenterImpl.view?.clearSearchInput()
                    this@ChooseEnterprisePresenterImpl.view?.dismissQueryDialog()
                }
                diaog!!.setCanceledOnTouchOutside(false)
                diaog.setTip(res.error.description)
                diaog.show()
            } else {
                view!!.queryEnterpriseFail(res?.error?.description)
            }
        }, true)
    }

    /**
     * changeCurrentDomain decides whether a retry is possible. If it returns true, the query
     * reruns with retry=true; otherwise the view gets the check_internet message as a failure.
     */
    fun queryEnterpriseAgain(id: String) {
        val b = EnterpriseManager.getInstance().changeCurrentDomain()
        if (b) {
            Log.d("ChooseEnterprisePresenterImpl", "query again")
            queryEnterprise(id, true)
        } else {
            val s = AppContextProvider.get().getString(R.string.check_internet)
            view?.queryEnterpriseFail(s)
        }
    }

    companion object

}
