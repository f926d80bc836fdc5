package ak.im.uitls

import ak.db.KeyValueStore
import ak.im.module.AkeyChatX509PrivateCA
import ak.im.sdk.manager.AccountManager
import ak.im.utils.HttpURLTools
import ak.im.utils.Log
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

/**
 * Switches and values the enterprise server configures for the client. The last configuration
 * (and the last system hint) is kept in the KeyValueStore; initConfig()/initHintConfig() load it
 * and, once a server is known, fetch a fresh copy from the app server
 * (GET /app/client_config, /app/client_hint). Missing keys keep the defaults below.
 */
object AKCAppConfiguration {
    private const val TAG = "AKCAppConfiguration"
    private const val KEY_CONFIG = "akc_app_config"
    private const val KEY_CONFIG_DEBUG = "akc_app_config_debug"
    private const val KEY_HINT = "akc_app_hint"

    @Volatile
    private var config: Map<String, Any?> = emptyMap()

    @Volatile
    private var hint: Map<String, Any?> = emptyMap()

    /** Loads the kept configuration ("configdebug" picks the debug one) and refreshes it. */
    @JvmStatic
    fun initConfig() {
        val key = if (KeyValueStore.KV().getBoolean("configdebug", false)) KEY_CONFIG_DEBUG else KEY_CONFIG
        config = parse(KeyValueStore.KV().getString(key, ""))
        refresh("/app/client_config", key) { config = it }
    }

    @JvmStatic
    fun initHintConfig() {
        hint = parse(KeyValueStore.KV().getString(KEY_HINT, ""))
        refresh("/app/client_hint", KEY_HINT) { hint = it }
    }

    private fun refresh(path: String, key: String, apply: (Map<String, Any?>) -> Unit) {
        val server = AccountManager.getInstance().server ?: return
        val url = server.svrUrltype + server.appSrvHost + ":" + server.appSrvPort + path
        Observable.fromCallable {
            val bytes = HttpURLTools.getBytesFromHttpsUrl(url, 10000, AccountManager.getInstance().accessToken, null)
                ?: throw java.io.IOException("no answer from $url")
            String(bytes, Charsets.UTF_8)
        }.subscribeOn(Schedulers.io()).subscribe({ text ->
            val parsed = parse(text)
            KeyValueStore.KV().putString(key, text)
            apply(parsed)
            Log.i(TAG, "$path: ${parsed.keys}")
        }, { e -> Log.w(TAG, "$path not refreshed: ${e.message}") })
    }

    private fun parse(json: String?): Map<String, Any?> {
        if (json.isNullOrEmpty()) return emptyMap()
        return try {
            val element = JsonParser.parseString(json)
            if (!element.isJsonObject) emptyMap()
            else GsonUtil.akGson().fromJson(element, object : TypeToken<Map<String, Any?>>() {}.type)
        } catch (e: Exception) {
            Log.w(TAG, "bad configuration: ${e.message}")
            emptyMap()
        }
    }

    private fun bool(key: String, default: Boolean): Boolean = config[key] as? Boolean ?: default

    private fun number(key: String, default: Double): Double = (config[key] as? Number)?.toDouble() ?: default

    @Suppress("UNCHECKED_CAST")
    private fun list(key: String): List<String> = (config[key] as? List<Any?>)?.map { it.toString() } ?: emptyList()

    /** How long (ms) the app may stay in the background before it counts as having left. */
    fun leaveTime(): Long = number("leave_time", 300_000.0).toLong()

    /** Whether a reconnect in the background may skip the sync. */
    fun canLeave(): Boolean = bool("can_leave", true)

    /** Whether app errors of this kind are recorded. */
    fun needRecord(code: String): Boolean = !list("no_record_codes").contains(code)

    /** Whether statistics also go to the count server (the old path). */
    @JvmStatic
    fun reportOldStats(): Boolean = bool("report_old_stats", true)

    @JvmStatic
    fun canLoginByOneKey(enterpriseId: String): Boolean = list("one_key_login_servers").contains(enterpriseId)

    /**
     * When the configuration asks for mutual TLS, the private CA must be present; otherwise the
     * check passes.
     */
    @JvmStatic
    fun checkmtls(): Boolean = !bool("mtls", false) || AkeyChatX509PrivateCA.getCertificates().isNotEmpty()

    @JvmStatic
    fun hideScan(): Boolean = bool("hide_scan", false)

    /** Timeout (ms) of the one-key login SDK calls. */
    @JvmStatic
    fun oneKeyApiOutTime(): Int = number("one_key_timeout", 5000.0).toInt()

    fun newTopMessageProvider(): Boolean = bool("new_top_message_provider", true)

    /** Pause (ms) before each forwarded message is sent. */
    fun forwardInterval(): Long = number("forward_interval", 0.0).toLong()

    /** Whether an interrupted forward is offered again at start. */
    fun forwardResume(): Boolean = bool("forward_resume", true)

    /** Servers whose screens may be captured (no FLAG_SECURE). */
    fun isSecure(serverId: String?): Boolean = serverId != null && list("secure_servers").contains(serverId)

    /** A value of the system hint: text (or "" when asString and missing), or the number as Double. */
    fun getFromHint(key: String, asString: Boolean): Any? {
        val value = hint[key]
        return if (asString) value?.toString() ?: "" else value
    }

    @JvmStatic
    fun imgMsgMultiLimit(): Int = number("img_msg_multi_limit", 9.0).toInt()

    @JvmStatic
    fun canNotificationSetting(): Boolean = bool("notification_setting", true)

    /** The page explaining how to allow notifications. */
    @JvmStatic
    fun getNotifyCheck(): String {
        val configured = config["notify_check_url"] as? String
        if (!configured.isNullOrEmpty()) return configured
        val server = AccountManager.getInstance().server ?: return ""
        return server.svrUrltype + server.appSrvHost + ":" + server.appSrvPort + "/app/notify_check"
    }
}
