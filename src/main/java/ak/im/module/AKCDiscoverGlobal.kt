/*
 * Holds the shared parts of server discovery: cache keys, error codes, result types, and a GET
 * helper that returns every outcome as an HttpResult instead of throwing. get sets the given
 * timeout for connecting and reading. It then reports a non-2xx status, reports an unreadable
 * reply, or hands the JSON object to readError. Any exception on the way becomes a network error
 * whose text comes from failureDescription. The result carries CODE_SUCCESS only for a JSON object
 * whose error is missing, has no code, or has code -1.
 */
package ak.im.module

import ak.im.R
import ak.im.utils.HttpURLTools
import ak.im.utils.Log
import app.AppContextProvider
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import network.NetworkUtils
import okhttp3.Request
import java.net.URLEncoder
import java.security.cert.CertificateException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLPeerUnverifiedException

/**
 * 服务器发现的公共部分：结果和错误类型、缓存键，以及访问发现服务（HTTPS，回复 JSON，
 * error.code 为 -1 表示成功）的方法
 */
object AKCDiscoverGlobal {
    private const val TAG = "DISCOVER|AKCDiscoverGlobal"

    /** KeyValueStore 中保存的发现节点 id 列表（JSON 数组） */
    const val NODES_IDS_CACHE_KEY = "akc_discover_nodes_ids"
    internal const val NODE_CACHE_KEY_PREFIX = "akc_discover_node_"
    internal const val INSTANCE_CACHE_KEY_PREFIX = "akc_discover_instance_"

    internal const val CODE_SUCCESS = -1
    /** 节点返回了非 2xx 的 HTTP 状态 */
    internal const val CODE_ACCESS_ERROR = 300001
    /** 连不上或回复不可读 */
    internal const val CODE_NETWORK_ERROR = 300002
    /** 本地没有可用的服务器信息或接入地址 */
    internal const val CODE_NO_CACHE = 600001
    /** 更新发现节点列表失败 */
    internal const val CODE_NODES_UPDATE_FAILED = 200007

    internal val gson = Gson()

    class DiscoverError(var code: Int, var description: String) {
        // Stays 0 unless get records a non-2xx status.
        var httpStatusCode: Int = 0

        override fun toString(): String = "DiscoverError(code=$code, description=$description, httpStatusCode=$httpStatusCode)"
    }

    /** fromCache：服务器信息来自本地缓存的发现结果 */
    class DiscoverServerResponse(val fromCache: Boolean, val server: Server?, val error: DiscoverError)

    /** 节点对企业号的解析结果；status 见 DiscoverInstanceStatusF */
    class DiscoverInstanceResponse(val error: DiscoverError, val instance: AKCDiscoverInstance?, val status: Int)

    /**
     * A throwable whose message is the description of the DiscoverError it carries.
     */
    class DiscoverGlobalException(val error: DiscoverError) : Throwable(error.description)

    internal class HttpResult(val httpStatus: Int, val json: JsonObject?, val body: String?, val error: DiscoverError)

    /**
     * Uses form encoding, so a space becomes + and not %20.
     */
    internal fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * GET 一个发现服务地址，解析回复中的 error；HTTP 失败为 300001（带状态码），连接失败为 300002。
     * search：地址是企业号解析节点（不是企业服务器）
     */
    internal fun get(url: String, timeoutMs: Long, search: Boolean = false): HttpResult {
        try {
            // timeoutMs is used as both the connect timeout and the read timeout.
            val client = HttpURLTools.getOkHttpClientBuilder(url, null, false)
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build()
            // use closes the response on every path, including the early returns inside the block.
            client.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
                val body = response.body()?.string()
                if (!response.isSuccessful) {
                    Log.w(TAG, "get $url http ${response.code()}")
                    val error = DiscoverError(CODE_ACCESS_ERROR, "http ${response.code()}")
                    error.httpStatusCode = response.code()
                    return HttpResult(response.code(), null, body, error)
                }
                // An empty body, text that is not JSON, or JSON that is not an object gives
                // 300002; the status code is still kept.
                val json = try {
                    JsonParser.parseString(body ?: "")
                } catch (e: Exception) {
                    null
                }
                if (json == null || !json.isJsonObject) {
                    return HttpResult(response.code(), null, body, DiscoverError(CODE_NETWORK_ERROR, "bad reply from $url"))
                }
                return HttpResult(response.code(), json.asJsonObject, body, readError(json.asJsonObject))
            }
        } catch (e: Exception) {
            Log.w(TAG, "get $url failed: $e")
            // An httpStatus of 0 marks a reply that never arrived, as against the real status kept
            // in the other results.
            return HttpResult(0, null, null, DiscoverError(CODE_NETWORK_ERROR, failureDescription(e, search)))
        }
    }

    /**
     * 请求没有得到答复时给选择企业和登录（按说明文字区分）的说明：证书校验失败（search 为 true 表示在
     * 解析节点上）、没有网络、找不到服务器
     */
    private fun failureDescription(e: Exception, search: Boolean): String {
        // Without an application context, the exception's message is returned, or its toString
        // when the message is null.
        val context = AppContextProvider.get() ?: return e.message ?: e.toString()
        var cause: Throwable? = e
        // The whole cause chain is walked, so a certificate failure wrapped in another exception
        // still gives the certificate message.
        while (cause != null) {
            if (cause is CertificateException || cause is SSLPeerUnverifiedException) {
                return context.getString(if (search) R.string.certificate_failed_search else R.string.certificate_failed)
            }
            cause = cause.cause
        }
        // Other failures are told apart by whether the device has a physical network connection.
        return context.getString(if (NetworkUtils.isNetWorkAvailableInPhysical()) R.string.login_failed_hint_19 else R.string.login_failed_hint_8)
    }

    /**
     * 取回复中的 {"error":{"code","description"}}；没有 error 时按成功处理
     */
    private fun readError(json: JsonObject): DiscoverError {
        val e = json.get("error")
        // A missing error, or one that is not an object, counts as success.
        if (e == null || !e.isJsonObject) {
            return DiscoverError(CODE_SUCCESS, "")
        }
        val o = e.asJsonObject
        // A code that is absent or JSON null counts as success. A non-numeric code makes asInt
        // throw, and the catch in get turns that into a 300002 error.
        val code = if (o.has("code") && !o.get("code").isJsonNull) o.get("code").asInt else CODE_SUCCESS
        val description = if (o.has("description") && !o.get("description").isJsonNull) o.get("description").asString else ""
        return DiscoverError(code, description)
    }
}
