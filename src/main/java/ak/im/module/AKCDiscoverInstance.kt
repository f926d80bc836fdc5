/*
 * Holds one resolved enterprise lookup: its access addresses, which address is currently chosen,
 * and the server info fetched through that address, all persisted as Gson JSON.
 * configBestAccessServerNetInfo picks the address by timing TCP connects. bestAccessServer returns
 * the remembered server info, re-picking the address first when asked to or when none is chosen.
 * discoverServer fetches fresh server info, trying the chosen address first. State changes end in
 * save(), which writes the whole object under both the search key and server_id and updates the
 * in-process cache that queryDiscoverInstanceBy reads before falling back to stored JSON.
 */
package ak.im.module

import ak.db.KeyValueStore
import ak.im.utils.HttpURLTools
import ak.im.utils.Log
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap

/**
 * 企业号的解析结果（发现实例）：企业的接入地址（server_net_info）、解析它的节点和本机所在位置，
 * 以及从接入地址取得的服务器信息。字段名与节点回复（/app/id_parse 的 instance）的键相同；
 * 以企业号和 server_id 为键保存在 KeyValueStore
 */
class AKCDiscoverInstance {
    var searchKey: String = ""
    var server_id: String = ""
    var network_type: String = ""
    var nodeId: String = ""
    var location: String = ""
    var geo: String = ""
    var deviceIp: String = ""

    /**
     * The JvmName renames keep the generated getter and setter for this list from clashing with
     * getServer_net_info() below, which has the same JVM name and no parameters.
     */
    @get:JvmName("getServerNetInfoList")
    @set:JvmName("setServerNetInfoList")
    var server_net_info: MutableList<ServerNetInfo> = ArrayList()

    /** 当前选用的接入地址，server_net_info 中某项的 accessKey() */
    var bestAccessServerNetInfo: String = ""

    /** 最近一次从 /app/get_server_https 取得的服务器信息 */
    var server: Server? = null

    /**
     * 接入地址按 accessKey() 索引
     */
    fun getServer_net_info(): Map<String, ServerNetInfo> = server_net_info.associateBy { it.accessKey() }

    /**
     * 从接入地址取服务器信息（GET /app/get_server_https?server_id=），当前选用的地址优先；
     * 服务器明确答复（成功或业务错误）后不再尝试其他地址
     */
    fun discoverServer(): AKCDiscoverGlobal.DiscoverServerResponse {
        if (server_net_info.isEmpty()) {
            return AKCDiscoverGlobal.DiscoverServerResponse(false, null,
                AKCDiscoverGlobal.DiscoverError(AKCDiscoverGlobal.CODE_NO_CACHE, "no access address for $searchKey"))
        }
        // sortedBy is stable, so the chosen address moves to the front and the rest keep their
        // order; if bestAccessServerNetInfo matches no address, the order is unchanged.
        val ordered = server_net_info.sortedBy { if (it.accessKey() == bestAccessServerNetInfo) 0 else 1 }
        // Overwritten by every attempt that does not return, so the last failure is what gets
        // reported.
        var lastError = AKCDiscoverGlobal.DiscoverError(AKCDiscoverGlobal.CODE_NETWORK_ERROR, "")
        for (info in ordered) {
            HttpURLTools.initMainServerHosts(info.public_ip)
            // The search key is sent in place of server_id while server_id is empty.
            val id = if (server_id.isNotEmpty()) server_id else searchKey
            val url = "https://${info.accessKey()}/app/get_server_https?server_id=${AKCDiscoverGlobal.encode(id)}"
            val result = AKCDiscoverGlobal.get(url, TIMEOUT_MS)
            if (result.error.code == AKCDiscoverGlobal.CODE_SUCCESS) {
                val serverJson = result.json?.get("server")
                // A success reply with no "server" object counts as a network error, so the next
                // address is tried.
                val s = if (serverJson != null && serverJson.isJsonObject) Server.loads(serverJson.toString()) else null
                if (s == null) {
                    lastError = AKCDiscoverGlobal.DiscoverError(AKCDiscoverGlobal.CODE_NETWORK_ERROR, "no server in reply")
                    info.accessFailed()
                    continue
                }
                server = s
                bestAccessServerNetInfo = info.accessKey()
                save()
                return AKCDiscoverGlobal.DiscoverServerResponse(false, s, result.error)
            }
            lastError = result.error
            if (result.httpStatus == 200) {
                // 服务器已经答复了错误，换地址没有意义
                break
            }
            // Only replies that are not HTTP 200 mark the address with accessFailed and move on to
            // the next one.
            info.accessFailed()
        }
        // Saved on failure too, so the instance as left by the accessFailed calls is written out.
        save()
        return AKCDiscoverGlobal.DiscoverServerResponse(false, null, lastError)
    }

    /**
     * 选用的接入地址对应的服务器信息。useCache 为 false 时先重新选择接入地址；没有服务器信息时返回 600001
     */
    fun bestAccessServer(useCache: Boolean = true): AKCDiscoverGlobal.DiscoverServerResponse {
        // An empty choice forces a re-pick even when useCache is true.
        if (!useCache || bestAccessServerNetInfo.isEmpty()) {
            configBestAccessServerNetInfo()
            save()
        }
        // Only the address is re-chosen above; server is not refetched here, so it can still be
        // null.
        val s = server ?: return AKCDiscoverGlobal.DiscoverServerResponse(useCache, null,
            AKCDiscoverGlobal.DiscoverError(AKCDiscoverGlobal.CODE_NO_CACHE, "no server info for $searchKey"))
        return AKCDiscoverGlobal.DiscoverServerResponse(useCache, s, AKCDiscoverGlobal.DiscoverError(AKCDiscoverGlobal.CODE_SUCCESS, ""))
    }

    /**
     * 逐个连接接入地址，选连接最快的；都连不上时选第一个
     */
    fun configBestAccessServerNetInfo() {
        var best: ServerNetInfo? = null
        for (info in server_net_info) {
            // A blank public_ip, or a missing or non-numeric discovery_port, counts as a failure
            // without any connect attempt.
            val port = info.discovery_port?.toIntOrNull()
            if (info.public_ip.isNullOrEmpty() || port == null) {
                info.accessFailed()
                continue
            }
            val start = System.nanoTime()
            try {
                Socket().use { it.connect(InetSocketAddress(info.public_ip, port), CONNECT_TIMEOUT_MS) }
                // Cost is the connect's wall time in whole milliseconds; e.g. a start 2,500,000 ns
                // before the end gives 2.
                info.accessSucceeded((System.nanoTime() - start) / 1_000_000)
                // Only a strictly smaller cost wins, so on a tie the earlier address in the list
                // is kept.
                if (best == null || info.accessCost < best.accessCost) {
                    best = info
                }
            } catch (e: Exception) {
                Log.w(TAG, "access ${info.accessKey()} failed: ${e.message}")
                info.accessFailed()
            }
        }
        // If every connect fails, the first address is chosen anyway; with an empty list nothing
        // changes and the old choice stays.
        val chosen = best ?: server_net_info.firstOrNull() ?: return
        bestAccessServerNetInfo = chosen.accessKey()
        Log.d(TAG, "best access of $searchKey: $bestAccessServerNetInfo")
    }

    fun save() {
        // The whole object is serialized, including server and the chosen address.
        val json = AKCDiscoverGlobal.gson.toJson(this)
        // Stored under both keys so a lookup by either finds the same JSON and object; an empty
        // key is skipped, and equal keys just write the same entry twice.
        for (key in listOf(searchKey, server_id)) {
            if (key.isEmpty()) continue
            val k = toServerID(key)
            KeyValueStore.KV().putString(AKCDiscoverGlobal.INSTANCE_CACHE_KEY_PREFIX + k, json)
            cache[k] = this
        }
    }

    override fun toString(): String =
        "AKCDiscoverInstance(searchKey=$searchKey, server_id=$server_id, nodeId=$nodeId, best=$bestAccessServerNetInfo, server=$server)"

    companion object {
        private const val TAG = "DISCOVER|AKCDiscoverInstance"
        private const val TIMEOUT_MS = 10000L
        private const val CONNECT_TIMEOUT_MS = 3000
        /**
         * Process-wide cache shared by save and queryDiscoverInstanceBy, keyed by toServerID of a
         * search key or server_id; it holds the very objects saved, so later changes to a returned
         * instance are seen by later lookups.
         */
        private val cache = ConcurrentHashMap<String, AKCDiscoverInstance>()

        /**
         * 以企业号或 server_id 查保存的发现实例，没有时返回 null
         */
        @JvmStatic
        fun queryDiscoverInstanceBy(key: String?): AKCDiscoverInstance? {
            if (key.isNullOrEmpty()) return null
            val k = toServerID(key)
            // Memory is checked first; the stored JSON is read only on a miss, and the parsed
            // object is then cached.
            cache[k]?.let { return it }
            val json = KeyValueStore.KV().getString(AKCDiscoverGlobal.INSTANCE_CACHE_KEY_PREFIX + k, null) ?: return null
            return try {
                AKCDiscoverGlobal.gson.fromJson(json, AKCDiscoverInstance::class.java)?.also { cache[k] = it }
            } catch (e: Exception) {
                Log.w(TAG, "bad cached instance $k: ${e.message}")
                null
            }
        }
    }
}
