/*
 * Reads a JSON list of discovery nodes from the file given at construction and saves each node. It
 * then clears the node cache, stores the list of node ids under the global cache key and switches
 * the account to test nodes. Finally it shows a success or failure text on the top screen.
 */
package ak.presenter.impl

import ak.application.AKApplication
import ak.db.KeyValueStore
import ak.im.TestNodeListType
import ak.im.module.AKCDiscoverGlobal
import ak.im.module.AKCDiscoverNode
import ak.im.sdk.manager.AccountManager
import ak.im.utils.FileUtil
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import contracts.ChooseEnterpriseView
import feedback.FileDownloader
import java.io.File

/**
 * When the test-node file has been downloaded (from the chooser's debug command), uses its nodes
 * for discovery and tells the chooser screen the result.
 */
class SetTestNodeCallback(private val file: File, private val presenter: ChooseEnterprisePresenterImpl) :
    FileDownloader.DoneListener {
    override fun onDone(file: File, success: Boolean) {
        // Any exception, including the one thrown for a null or empty list, selects the failure
        // text, and none of the later steps run.
        val text = try {
            val gson = Gson()
            val nodes = gson.fromJson<List<AKCDiscoverNode>>(FileUtil.readFile(this.file), TestNodeListType().type)
            if (nodes.isNullOrEmpty()) throw IllegalStateException("no nodes")
            nodes.forEach { it.save() }
            AKCDiscoverNode.clearNodesCache()
            KeyValueStore.KV().putString(AKCDiscoverGlobal.NODES_IDS_CACHE_KEY, gson.toJson(nodes.map { it.id }))
            AccountManager.getInstance().useTestNodes = true
            "已使用测试节点"
        } catch (e: Exception) {
            "请检查配置文件链接是否正确"
        }
        // The dialog calls are posted to the main looper. When the top activity is not a
        // ChooseEnterpriseView, the post returns early and the log line is skipped as well.
        Handler(Looper.getMainLooper()).post {
            val view = AKApplication.getTopActivity() as? ChooseEnterpriseView ?: return@post
            view.iBase.dismissPGDialog()
            view.iBase.showAlertDialog(text) { view.iBase.dismissAlertDialog() }
            ak.im.utils.Log.i("SetTestNodeCallback", "test nodes for $presenter: $text")
        }
    }
}
