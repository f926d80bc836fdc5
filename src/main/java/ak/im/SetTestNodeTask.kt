/*
 * Background step that turns a downloaded test node file into the active node set and reports the
 * outcome on the UI thread. The result text is written into the shared url reference, which
 * SetTestNodeUiTask receives together with the activity.
 */
package ak.im

import ak.db.KeyValueStore
import ak.im.module.AKCDiscoverGlobal
import ak.im.module.AKCDiscoverNode
import ak.im.sdk.manager.AccountManager
import ak.im.utils.FileUtil

import com.google.gson.Gson

import java.io.File

import kotlin.jvm.internal.Ref

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class SetTestNodeTask(
        private val file: File,
        private val url: Ref.ObjectRef<String>,
        private val activity: FeedBackActivity) : (AnkoAsyncContext<SetTestNodeCallback>) -> Unit {

    /**
     * Every outcome, whether success or any exception, writes a message into url and then posts
     * the UI task, so the UI side runs once per invocation.
     */
    override fun invoke(p1: AnkoAsyncContext<SetTestNodeCallback>) {
        try {
            val contentStr = FileUtil.readFile(file)
            val gson = Gson()
            val nodes = gson.fromJson<List<AKCDiscoverNode>>(contentStr, TestNodeListType().type)
            // An empty list counts as a failure, and a null parse result throws on size and is
            // caught the same way.
            if (nodes.size <= 0) {
                throw Exception()
            }

            for (node in nodes) {
                node.save()
            }
            AKCDiscoverNode.clearNodesCache()
            // After clearing the node cache, stores the saved node ids as a JSON array under the
            // cache key.
            KeyValueStore.KV().putString(AKCDiscoverGlobal.NODES_IDS_CACHE_KEY, gson.toJson(nodes.map { it.id }))
            url.element = "已使用测试节点"
            AccountManager.getInstance().useTestNodes = true

        } catch (exception: Exception) {
            url.element = "请检查配置文件链接是否正确"
        }
        p1.uiThread(SetTestNodeUiTask(activity, url))
    }
}
