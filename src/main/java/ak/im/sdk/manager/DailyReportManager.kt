/*
 * Gathers device, locale and push-ROM details and sends them as a once-a-day usage report and as a
 * one-time report after an app update. postStatistics reads the locale on the calling thread and
 * system properties on a background thread. It then hands one map, on the UI thread, to
 * reportDaily and reportUpdateOnce, which write it through AKCCheckPoint.aliyunLog. When
 * AKCAppConfiguration.reportOldStats() is true, postStatisticsOld also runs: it builds a
 * differently keyed map and posts it to the count server through sendDailyReport and
 * sendUpdateReport, whose handlers record success in AccountManager and resend on 5xx replies. The
 * two failure counters are state held by the single shared instance and cap those resends.
 */
package ak.im.sdk.manager

import ak.application.AKApplication
import ak.im.module.BaseReturn
import ak.im.uitls.AKCAppConfiguration
import ak.im.uitls.AKCCheckPoint
import ak.im.utils.AkeyChatUtils
import ak.im.utils.DateUtils
import ak.im.utils.Log
import android.annotation.SuppressLint
import android.os.Build
import android.os.LocaleList
import app.AppContextProvider
import com.google.android.gms.common.ConnectionResult
import api.CountServerClient
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.util.Locale
import com.google.android.gms.common.GoogleApiAvailability
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * The private constructor plus SingletonHolder means instance is the only way to reach this class,
 * so every caller shares the failure counters below.
 */
class DailyReportManager private constructor() {
    var reportTime = DateUtils.getRightTime()
    /**
     * Counts failed daily posts. Only a 200 resets it, and a 5xx reply resends only while it is
     * below 2, so a run of 5xx replies gives at most three attempts: 0 becomes 1 and resends, 1
     * becomes 2 and resends, then 2 stops.
     */
    private var dailyReportFailures = 0
    /**
     * Same rule as dailyReportFailures, applied to the update report handled by
     * onUpdateReportResponse and onUpdateReportError.
     */
    private var updateReportFailures = 0

    companion object {
        val instance: DailyReportManager by lazy { SingletonHolder.INSTANCE }
    }

    @SuppressLint("CheckResult")
    fun reportDaily(map: HashMap<String, String>) {
        val timestamp = DateUtils.getRightTime()
        // Skips when lastDailyReportTime falls on today, which makes this log at most daily once
        // the time is recorded.
        if ((DateUtils.isTheSameDay(timestamp, AccountManager.getInstance().getLastDailyReportTime()))) {
            Log.i("DailyReportManager", "today has daily reported already, return.")
            return
        }

        //按照数据最终报表形式发送给SLS
        map["t"] = "2"
        // postStatistics passes this same map to reportUpdateOnce right after, and that method
        // overwrites "t" with "1" if it logs.
        AKCCheckPoint.aliyunLog(map, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_DALY.value)

        //未启用旧统计时，在此更新上报时间
        if (!AKCAppConfiguration.reportOldStats()) {
            // With old stats on, the time is left alone here and is set only by
            // onDailyReportResponse after a 200, so until then each call logs again.
            AccountManager.getInstance().lastDailyReportTime = DateUtils.getRightTime()
        }

        // Reached only on calls that passed the same-day check above.
        AkeyChatUtils.reportNotifySetting()
    }

    @SuppressLint("CheckResult")
    fun sendDailyReport(map: HashMap<String, String>) {
        val timestamp = DateUtils.getRightTime()
        // Resends from onDailyReportResponse come back through here, so a 5xx retry after a 200 on
        // the same day stops at this check.
        if ((DateUtils.isTheSameDay(timestamp, AccountManager.getInstance().getLastDailyReportTime()))) {
            Log.i("DailyReportManager", "today has daily reported already, return.")
            return
        }

        val type = "2"
        map["type"] = type
        val countServerClient = CountServerClient(AccountManager.getCountServerURL(), false, false)
        // The post runs on the io scheduler and the callbacks on the main thread, so the handlers
        // and their counter updates run on the main thread.
        countServerClient.getAKAPI(10).postStatistics(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { br -> onDailyReportResponse(this, map, br) },
                { e -> onDailyReportError(this, e) }
            )
    }

    //版本更新汇报
    @SuppressLint("CheckResult")
    fun reportUpdateOnce(map: HashMap<String, String>) {
        val cachedUpdateStrategy = AccountManager.getInstance().cachedUpdateStrategy
        cachedUpdateStrategy?.let {
            // Reports only when compareVersion puts the current version above the cached
            // lastVersion and equal to targetVersion; with no cached strategy the block is skipped
            // and the log below runs.
            if (UpdateManager.getInstance().compareVersion(AccountManager.getInstance().version, it.lastVersion) > 0 &&
                UpdateManager.getInstance().compareVersion(AccountManager.getInstance().version, it.targetVersion) == 0
            ) {
                //按照数据最终报表形式发送给SLS
                map["t"] = "1"
                map["upid"] = it.upgradeStrategyId.toString()
                AKCCheckPoint.aliyunLog(map, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_DALY.value)

                if (!AKCAppConfiguration.reportOldStats()) {
                    // Clearing the cached strategy makes the check above fail on later calls,
                    // which keeps this report one-time; with old stats on, onUpdateReportResponse
                    // clears it instead, after a 200.
                    AccountManager.getInstance().cacheUpdateStrategy(null)
                }
                // Returns from the whole method, not just the let block, so the "don't need" log
                // runs only when nothing was sent.
                return
            }
        }
        Log.i("DailyReportManager", "don't need to report update, return.")
    }

    //版本更新汇报
    @SuppressLint("CheckResult")
    fun sendUpdateReport(map: HashMap<String, String>) {
        val cachedUpdateStrategy = AccountManager.getInstance().cachedUpdateStrategy
        cachedUpdateStrategy?.let {
            if (UpdateManager.getInstance().compareVersion(AccountManager.getInstance().version, it.lastVersion) > 0 &&
                UpdateManager.getInstance().compareVersion(AccountManager.getInstance().version, it.targetVersion) == 0
            ) {
                val type = "1"
                map["type"] = type
                // Same data as reportUpdateOnce but under the count-server key names "type" and
                // "upgrade_strategy_id" instead of "t" and "upid".
                map["upgrade_strategy_id"] = it.upgradeStrategyId.toString()
                val countServerClient =
                    CountServerClient(AccountManager.getCountServerURL(), false, false)
                countServerClient.getAKAPI(10).postStatistics(map)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { br -> onUpdateReportResponse(this, map, br) },
                        { e -> onUpdateReportError(this, e) }
                    )
                // Leaves the method; a retry from onUpdateReportResponse re-enters and rechecks
                // the version condition against the still-cached strategy.
                return
            }
        }
        Log.i("DailyReportManager", "don't need to report update, return.")
    }

    @SuppressLint("CheckResult")
    fun postStatistics() {
        if (AKCAppConfiguration.reportOldStats()) {
            // Runs in addition to, not instead of, the path below, so with old stats on both
            // reports go out.
            postStatisticsOld()
        }

        val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //7.0以上，如果用户选中了多语言，就取第一个元素
            val localeList = LocaleList.getDefault()
            // Takes the first entry, the user's top-ranked language.
            localeList.get(0);
        } else {
            Locale.getDefault();
        }

        // Gives e.g. "en_US"; a locale with no country gives "en_".
        val lang = "${locale.language}_${locale.country}"
        val accountManager = AccountManager.getInstance()
        val sv = Build.VERSION.RELEASE
        val enterpriseId = accountManager.getmEnterpriseCfg().currentEnterpriseInfo?.enterpriseID

        // System properties are read off the main thread; uiThread hands the finished map back for
        // the report calls.
        doAsync {
            //push相关
            val android_brand = Build.BRAND.lowercase(Locale.getDefault())
            val pushType = AKApplication.getRealPushType()
            var android_rom = "Others"
            var android_version = ""
            // Push types other than these five keep the label "Others" and an empty version.
            when (pushType) {
                "xiaomi" -> {
                    val miui_ui_version_name = accountManager.getPropValue("ro.miui.ui.version.name")
                    android_rom = "XiaoMi"
                    android_version = miui_ui_version_name
                }

                "vivo" -> {
                    val vivo_version = accountManager.getPropValue("ro.vivo.os.version")
                    android_rom = "VIVO"
                    android_version = vivo_version
                }

                "oppo" -> {
                    val oppo_version = accountManager.getPropValue("ro.build.version.oplusrom")
                    android_rom = "OPPO"
                    android_version = oppo_version
                }

                "huawei" -> {
                    var huawei_version = accountManager.getPropValue("hw_sc.build.platform.version")
                    android_rom = "Huawei"
                    // Prefers the HarmonyOS property and falls back to the EMUI one when it is
                    // empty.
                    android_version = if (huawei_version.isEmpty()) {
                        accountManager.getPropValue("ro.build.version.emui")
                    } else {
                        "HarmonyOS-$huawei_version"
                    }
                }

                "meizu" -> {
                    val meizu_version = accountManager.getPropValue("ro.build.display.id")
                    android_rom = "Meizu"
                    android_version = meizu_version
                }
            }


            // Example: brand "xiaomi" and version "V14" give "xiaomi-V14"; an empty version stays
            // empty.
            if (!android_version.isNullOrEmpty()) {
                // 版本号非空时在前面加上品牌
                android_version = "$android_brand-$android_version"
            }

            val isFCMPush = accountManager.mmkv.getBoolean("is_fcm_push", false)
            // The FCM flag replaces only the d6 label; d3 still carries the vendor version.
            val rom = if (isFCMPush) "FCM" else android_rom

            val isPlayServicesAvailable =
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(AppContextProvider.get())
            // d7 becomes "1" only for ConnectionResult.SUCCESS; any other status reports "0".
            val bAvailable: Boolean = isPlayServicesAvailable == ConnectionResult.SUCCESS


            var android_manufacturer = accountManager.getPropValue("ro.product.manufacturer")
            var android_system_id = accountManager.getPropValue("ro.build.product")
            var android_brand_from_system_prop = android_version
            if (android_brand_from_system_prop.isEmpty()) {
                // With no vendor version, d3 falls back to e.g. "android-13" from the release
                // property.
                android_brand_from_system_prop = "android-" + accountManager.getPropValue("ro.build.version.release")
            }
            var android_area_code = accountManager.getPropValue("ro.product.locale")
            var android_cpu = accountManager.getPropValue("ro.product.cpu.abi")
            var map = hashMapOf<String, String>()
            map["lang"] = lang
            map["sv"] = sv
            map["d1"] = android_manufacturer
            map["d2"] = android_system_id
            map["d3"] = android_brand_from_system_prop
            map["d4"] = android_area_code
            map["d5"] = android_cpu
            map["d6"] = rom
            map["d7"] = if (bAvailable) "1" else "0"
            // reportDaily runs first on the same map, so its "t" value of "2" is what
            // reportUpdateOnce overwrites.
            uiThread {
                reportDaily(map)
                reportUpdateOnce(map)
            }
        }
    }

    //汇报一些信息，包括：应用版本，设备型号，设备操作系统，操作系统语言，服务器ID
    @SuppressLint("CheckResult")
    fun postStatisticsOld() {
        val product_type = "enterprise"
        val device_system = "android"
        val device_version = Build.VERSION.RELEASE

        val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //7.0以上，如果用户选中了多语言，就取第一个元素
            val localeList = LocaleList.getDefault()
            localeList.get(0);
        } else {
            Locale.getDefault();
        }

        val device_language = "${locale.language}_${locale.country}"
        val accountManager = AccountManager.getInstance()
        val enterpriseId = accountManager.getmEnterpriseCfg().currentEnterpriseInfo?.enterpriseID ?: ""

        doAsync {
            //push相关
            val android_brand = Build.BRAND.lowercase(Locale.getDefault())
            val pushType = AKApplication.getRealPushType()
            // Starts empty rather than "Others", so unknown push types fall through to the
            // "android-" fallback below.
            var android_rom = ""
            when (pushType) {
                "xiaomi" -> {
                    val version = accountManager.getPropValue("ro.miui.ui.version.name")
                    android_rom = version
                }

                "vivo" -> {
                    val version = accountManager.getPropValue("ro.vivo.os.version")
                    android_rom = version
                }

                "oppo" -> {
                    var version = accountManager.getPropValue("ro.build.version.oplusrom") //oplus
                    if (version.isEmpty()) {
                        // Newer devices expose the oplus property; this falls back to the older
                        // oppo one when it is empty.
                        version = accountManager.getPropValue("ro.build.version.opporom") //oppo
                    }
                    android_rom = version
                }

                "huawei" -> {
                    //优先读取鸿蒙Rom
                    val version = accountManager.getPropValue("hw_sc.build.platform.version")
                    android_rom = if (version.isEmpty()) {
                        accountManager.getPropValue("ro.build.version.emui")
                    } else {
                        "HarmonyOS-$version"
                    }
                }

                "meizu" -> {
                    val version = accountManager.getPropValue("ro.build.display.id")
                    android_rom = version
                }
            }

            if (android_rom.isNotEmpty()) {
                // 版本号非空时在前面加上品牌
                android_rom = "$android_brand-$android_rom"
            }

            var android_manufacturer = accountManager.getPropValue("ro.product.manufacturer")
            var android_system_id = accountManager.getPropValue("ro.build.product")
            var android_brand_from_system_prop = android_rom
            // Same fallback as in postStatistics; the value is sent under the key "rom".
            if (android_brand_from_system_prop.isEmpty()) {
                android_brand_from_system_prop = "android-" + accountManager.getPropValue("ro.build.version.release")
            }
            var android_area_code = accountManager.getPropValue("ro.product.locale")
            var android_cpu = accountManager.getPropValue("ro.product.cpu.abi")

            var map = hashMapOf<String, String>()
            map["current_version"] = accountManager.version
            map["product_type"] = product_type
            map["device_system"] = device_system
            map["device_version"] = device_version
            map["device_language"] = device_language
            map["server_id"] = enterpriseId
            // Identifies the install by the login config uuid alongside the account username.
            map["serial_number"] = accountManager.getmLoginCfg().uuid
            map["user_id"] = accountManager.username
            map["manufacturer"] = android_manufacturer
            map["brand"] = android_system_id
            map["rom"] = android_brand_from_system_prop
            map["cpu"] = android_cpu
            map["area_code"] = android_area_code

            uiThread {
                // sendUpdateReport gets its own copy, so its "type" of "1" and
                // upgrade_strategy_id never reach the map given to sendDailyReport.
                sendDailyReport(map)
                sendUpdateReport(HashMap(map))
            }
        }
    }

    /**
     * A 200 clears the cached strategy, so no later sendUpdateReport call passes its check;
     * non-5xx failures are logged and not resent.
     */
    private fun onUpdateReportResponse(
        manager: DailyReportManager,
        map: HashMap<String, String>,
        br: BaseReturn,
    ) {
        if (200 == br.returnCode) {
            AccountManager.getInstance().cacheUpdateStrategy(null)
            manager.updateReportFailures = 0
            Log.i("DailyReportManager", "report succeed, type is: updated")
        } else {
            Log.i(
                "DailyReportManager",
                "report failed, times:${manager.updateReportFailures + 1} type is: updatedmsg: ${br.description}"
            )
            // The resend reuses the map, which already carries "type" and "upgrade_strategy_id";
            // sendUpdateReport sets them again.
            if ((br.returnCode in 500..599) && manager.updateReportFailures < 2) {
                manager.updateReportFailures++
                manager.sendUpdateReport(map)
            }
        }
    }

    /**
     * Raises the counter without resending, so transport errors use up the 5xx resend allowance
     * until a 200 resets it.
     */
    private fun onUpdateReportError(manager: DailyReportManager, e: Throwable) {
        e.printStackTrace()
        Log.e("DailyReportManager", "updated report error:$e")
        manager.updateReportFailures++
    }

    private fun onDailyReportResponse(
        manager: DailyReportManager,
        map: HashMap<String, String>,
        br: BaseReturn,
    ) {
        if (200 == br.returnCode) {
            // Records the success time that the same-day checks in reportDaily and sendDailyReport
            // compare against.
            AccountManager.getInstance().lastDailyReportTime = DateUtils.getRightTime()
            manager.dailyReportFailures = 0
            Log.i("DailyReportManager", "report succeed, type is: daily")
        } else {
            Log.i(
                "DailyReportManager",
                "report failed, times: ${manager.dailyReportFailures + 1}, type is: dailymsg: ${br.description}"
            )
            // Only 5xx codes are resent; a 4xx reply or an exhausted counter ends the attempt for
            // this call.
            if ((br.returnCode in 500..599) && manager.dailyReportFailures < 2) {
                manager.dailyReportFailures++
                manager.sendDailyReport(map)
            }
        }
    }

    /**
     * Like onUpdateReportError, it only counts the error, and the day stays unrecorded, so a later
     * postStatistics call that day tries again.
     */
    private fun onDailyReportError(manager: DailyReportManager, e: Throwable) {
        e.printStackTrace()
        Log.e("DailyReportManager", "daily report error:$e")
        manager.dailyReportFailures++
    }

    /**
     * Kotlin builds INSTANCE on first access of this object, which happens inside the lazy
     * instance getter.
     */
    private object SingletonHolder {
        val INSTANCE = DailyReportManager()
    }
}
