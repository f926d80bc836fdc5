/*
 * Manages the list of enterprise-number resolving nodes and talks to them over HTTPS.
 * loadNodesSync builds the list once from the stored ids and per-node JSON, falling back to one
 * default node, and keeps it in nodesCache. updateNodesOnline replaces the list with the one
 * fetched from the first node that answers, carrying over probe history. detect times a node's
 * probe endpoint and records its score and failure count; detectBackground runs detect for every
 * node at most once per interval. queryDiscoverInstance resolves a key on a node and saves the
 * resulting AKCDiscoverInstance with its best address chosen.
 */
package ak.im.module

import ak.db.KeyValueStore
import ak.im.utils.HttpURLTools
import ak.im.utils.Log
import com.google.gson.reflect.TypeToken
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

/**
 * 一个企业号解析（ID parse）节点，{"id","ip"}（ip 为 host:port）。节点列表保存在 KeyValueStore：
 * NODES_IDS_CACHE_KEY 为 id 列表，每个节点以 NODE_CACHE_KEY_PREFIX + id 保存；
 * 没有保存的列表时使用系统属性 akeychat.discovery.node 指定的节点（默认 127.0.0.1:30149）
 */
class AKCDiscoverNode {
    var id: String = ""
    var ip: String = ""
    /** 最近一次探测耗时(ms)，越小越优先；探测失败时为 FAILED_SCORE */
    var detectScore: Long = 0
    /**
     * Consecutive failures: reset to 0 by a successful probe or a report of 0, and raised by each
     * failed probe or non-zero report.
     */
    var detectFailedCount: Int = 0

    /**
     * 探测节点（GET /app/detect）。成功时发出耗时，失败时以 DiscoverGlobalException 结束
     */
    fun detect(save: Boolean): Observable<Long> {
        // Nothing runs until subscription, and then on the io scheduler, so the score and the
        // counter are written from that thread.
        return Observable.fromCallable {
            HttpURLTools.initIdNodeHosts(ip)
            val start = System.nanoTime()
            val result = AKCDiscoverGlobal.get("https://$ip/app/detect", DETECT_TIMEOUT_MS, true)
            // The cost covers the whole request, including failed ones, but it is stored only on
            // success.
            val cost = (System.nanoTime() - start) / 1_000_000
            if (result.error.code != AKCDiscoverGlobal.CODE_SUCCESS) {
                detectScore = FAILED_SCORE
                detectFailedCount++
                if (save) save()
                Log.w(TAG, "detect $id failed:${result.error}")
                // Throwing inside fromCallable ends the Observable with this error instead of
                // emitting a value.
                throw AKCDiscoverGlobal.DiscoverGlobalException(result.error)
            }
            detectScore = cost
            detectFailedCount = 0
            if (save) save()
            cost
        }.subscribeOn(Schedulers.io())
    }

    /**
     * 在这个节点上解析企业号（GET /app/id_parse?key=&policy=），成功时保存得到的发现实例
     */
    fun queryDiscoverInstance(policy: Int, key: String): AKCDiscoverGlobal.DiscoverInstanceResponse {
        HttpURLTools.initIdNodeHosts(ip)
        val url = "https://$ip/app/id_parse?key=${AKCDiscoverGlobal.encode(key)}&policy=$policy"
        val result = AKCDiscoverGlobal.get(url, QUERY_TIMEOUT_MS, true)
        if (result.error.code != AKCDiscoverGlobal.CODE_SUCCESS) {
            return AKCDiscoverGlobal.DiscoverInstanceResponse(result.error, null, 0)
        }
        // json is taken as present whenever the error code is success.
        val json = result.json!!
        val instanceJson = json.get("instance")
        val instance = if (instanceJson != null && instanceJson.isJsonObject)
            AKCDiscoverGlobal.gson.fromJson(instanceJson, AKCDiscoverInstance::class.java) else null
        // A reply with no instance object, or an instance with no access addresses, is reported as
        // a network error with status 0.
        if (instance == null || instance.server_net_info.isEmpty()) {
            return AKCDiscoverGlobal.DiscoverInstanceResponse(
                AKCDiscoverGlobal.DiscoverError(AKCDiscoverGlobal.CODE_NETWORK_ERROR, "no instance in reply"), null, 0)
        }
        // status is optional in the reply; an absent or JSON-null status gives 0.
        val status = if (json.has("status") && !json.get("status").isJsonNull) json.get("status").asInt else 0
        // Fills in what the reply left empty, so that save() has a key and nodeId points back to
        // this node.
        if (instance.searchKey.isEmpty()) instance.searchKey = key
        if (instance.nodeId.isEmpty()) instance.nodeId = id
        // 同一企业的旧记录里的服务器信息继续有效
        AKCDiscoverInstance.queryDiscoverInstanceBy(key)?.let {
            // Server info is carried over only when the old record has the same server_id;
            // otherwise the new instance starts with server null.
            if (it.server_id == instance.server_id) {
                instance.server = it.server
            }
        }
        // This opens a TCP connection to each access address on the calling thread, waiting up to
        // 3000 ms for each unreachable one before save() runs.
        instance.configBestAccessServerNetInfo()
        instance.save()
        return AKCDiscoverGlobal.DiscoverInstanceResponse(result.error, instance, status)
    }

    /**
     * 记录一次使用结果：0 成功，其他为错误码
     */
    fun report(code: Int) {
        if (code == 0) {
            detectFailedCount = 0
        } else {
            detectFailedCount++
            Log.w(TAG, "node $id reported $code, failed $detectFailedCount")
        }
        // Saved on every report, so the counter is persisted each time.
        save()
    }

    fun save() {
        // Each node is stored on its own under the prefix plus its id; the id list that ties the
        // nodes together is written only by updateNodesOnline.
        KeyValueStore.KV().putString(AKCDiscoverGlobal.NODE_CACHE_KEY_PREFIX + id, AKCDiscoverGlobal.gson.toJson(this))
    }

    override fun toString(): String = "AKCDiscoverNode(id=$id, ip=$ip, detectScore=$detectScore, detectFailedCount=$detectFailedCount)"

    companion object {
        private const val TAG = "DISCOVER|AKCDiscoverNode"
        const val DEFAULT_NODE_PROPERTY = "akeychat.discovery.node"
        private const val DEFAULT_NODE = "127.0.0.1:30149"
        private const val DETECT_TIMEOUT_MS = 5000L
        private const val QUERY_TIMEOUT_MS = 10000L
        /**
         * Half of Long.MAX_VALUE, so a failed node ranks after any real timing.
         */
        private const val FAILED_SCORE = Long.MAX_VALUE / 2

        /**
         * Volatile because updateNodesOnline assigns it outside the synchronized methods that also
         * read and write it.
         */
        @Volatile
        private var nodesCache: List<AKCDiscoverNode>? = null

        /**
         * Start time in ms of the last background pass, which detectBackground compares against
         * its interval.
         */
        @Volatile
        private var lastBackgroundDetect = 0L

        fun loadNodes(): Observable<List<AKCDiscoverNode>> =
            Observable.fromCallable { loadNodesSync() }.subscribeOn(Schedulers.io())

        @Synchronized
        fun loadNodesSync(): List<AKCDiscoverNode> {
            // Once built, the same list is returned until clearNodesCache or updateNodesOnline
            // replaces it, so callers share these node objects.
            nodesCache?.let { return it }
            val kv = KeyValueStore.KV()
            val nodes = ArrayList<AKCDiscoverNode>()
            val idsJson = kv.getString(AKCDiscoverGlobal.NODES_IDS_CACHE_KEY, null)
            if (!idsJson.isNullOrEmpty()) {
                try {
                    val ids: List<String> = AKCDiscoverGlobal.gson.fromJson(idsJson, object : TypeToken<List<String>>() {}.type)
                    for (nodeId in ids) {
                        // An id whose node JSON is missing is skipped rather than failing the
                        // whole list.
                        val nodeJson = kv.getString(AKCDiscoverGlobal.NODE_CACHE_KEY_PREFIX + nodeId, null) ?: continue
                        nodes.add(AKCDiscoverGlobal.gson.fromJson(nodeJson, AKCDiscoverNode::class.java))
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "bad cached nodes: ${e.message}")
                    // Any parse error discards the partly loaded nodes, so the default node is
                    // used instead.
                    nodes.clear()
                }
            }
            if (nodes.isEmpty()) {
                val node = AKCDiscoverNode()
                node.ip = System.getProperty(DEFAULT_NODE_PROPERTY) ?: DEFAULT_NODE
                node.id = "default-" + node.ip
                nodes.add(node)
            }
            // The default list is cached too, so a later change of the system property takes
            // effect only after clearNodesCache.
            nodesCache = nodes
            return nodes
        }

        /**
         * 从当前节点取最新的节点列表（GET /app/id_nodes），保存后发出 true；所有节点都取不到时以
         * DiscoverGlobalException(200007) 结束
         */
        fun updateNodesOnline(): Observable<Boolean> {
            return Observable.fromCallable {
                // Nodes are tried in list order and the first usable reply wins; the body is
                // parsed as a plain JSON array of nodes.
                val old = loadNodesSync()
                for (node in old) {
                    HttpURLTools.initIdNodeHosts(node.ip)
                    val result = AKCDiscoverGlobal.get("https://${node.ip}/app/id_nodes", QUERY_TIMEOUT_MS, true)
                    // Only the HTTP status and the body are checked here, not the result's error
                    // code.
                    if (result.httpStatus != 200 || result.body.isNullOrEmpty()) continue
                    // A malformed body, or JSON null (for which Gson returns null), moves on to
                    // the next node.
                    val fresh: List<AKCDiscoverNode> = try {
                        AKCDiscoverGlobal.gson.fromJson(result.body, object : TypeToken<List<AKCDiscoverNode>>() {}.type)
                    } catch (e: Exception) {
                        Log.w(TAG, "bad node list from ${node.ip}: ${e.message}")
                        continue
                    } ?: continue
                    if (fresh.isEmpty()) continue
                    for (n in fresh) {
                        // Probe history is kept for nodes whose id is still listed; new nodes
                        // start at score 0 and count 0, and the stored JSON of dropped nodes is
                        // left in place.
                        old.firstOrNull { it.id == n.id }?.let {
                            n.detectScore = it.detectScore
                            n.detectFailedCount = it.detectFailedCount
                        }
                        n.save()
                    }
                    // The id list is written after every node is saved, so the stored list only
                    // names nodes already saved.
                    KeyValueStore.KV().putString(AKCDiscoverGlobal.NODES_IDS_CACHE_KEY, AKCDiscoverGlobal.gson.toJson(fresh.map { it.id }))
                    nodesCache = fresh
                    Log.i(TAG, "nodes updated from ${node.ip}: ${fresh.size}")
                    return@fromCallable true
                }
                throw AKCDiscoverGlobal.DiscoverGlobalException(
                    AKCDiscoverGlobal.DiscoverError(AKCDiscoverGlobal.CODE_NODES_UPDATE_FAILED, "update discovery nodes failed"))
            }.subscribeOn(Schedulers.io())
        }

        /**
         * 在后台探测所有节点；距上次后台探测不到 minIntervalSeconds 秒时不做，force 为 true 时不受此限制
         */
        fun detectBackground(minIntervalSeconds: Int, force: Boolean = false) {
            val now = System.currentTimeMillis()
            // E.g. with minIntervalSeconds 60 and the last pass 30,000 ms ago, 30,000 < 60,000, so
            // this call does nothing.
            if (!force && now - lastBackgroundDetect < minIntervalSeconds * 1000L) {
                Log.d(TAG, "background detect skipped")
                return
            }
            // Stamped before the probes start, so a call made while a pass is running is skipped
            // as well.
            lastBackgroundDetect = now
            Schedulers.io().scheduleDirect {
                for (node in loadNodesSync()) {
                    try {
                        // Nodes are probed one after another, each waited for in turn; a failure
                        // is logged and the pass goes on to the next node.
                        node.detect(true).blockingFirst()
                    } catch (e: Exception) {
                        Log.w(TAG, "background detect ${node.id} failed")
                    }
                }
            }
        }

        /**
         * 清掉内存中的节点列表和保存的节点 id 列表（退出测试节点），下次加载回到默认节点
         */
        @Synchronized
        fun clearNodesCache() {
            nodesCache = null
            // Only the id list is removed; the per-node JSON stays, but without ids loadNodesSync
            // cannot reach it and falls back to the default node.
            KeyValueStore.KV().remove(AKCDiscoverGlobal.NODES_IDS_CACHE_KEY)
        }
    }
}
