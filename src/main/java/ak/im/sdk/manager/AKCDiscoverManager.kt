/*
 * Resolves a server search key to a reachable server, using discovery nodes and stored discovery
 * instances, and runs background detection of those nodes. getServer is the main path. It first
 * tries an existing instance, builds an instance directly for keys containing a dot, and otherwise
 * queries the loaded nodes in order of detect score until one gives a usable server or a stopping
 * error. Failed nodes are collected as NodeDetectScore entries and sent through
 * upLoadDiscoverError. updateServer, checkServer and refreshServer do smaller lookups on one
 * instance and move off the main thread with doAsync when called from it. NetChangeEvent handling
 * starts delayed background detection on "start-on-line" and wakes it on "cmr-action" once online.
 */
package ak.im.sdk.manager

import ak.application.AKApplication
import ak.im.module.AKCDiscoverGlobal
import ak.im.module.AKCDiscoverGlobal.DiscoverError
import ak.im.module.AKCDiscoverGlobal.DiscoverServerResponse
import ak.im.module.AKCDiscoverInstance
import ak.im.module.AKCDiscoverNode
import ak.im.module.DiscoverInstanceStatusF
import ak.im.module.ServerGetPolicyF
import ak.im.module.ServerNetInfo
import ak.im.module.hasFlag
import ak.im.module.needStopParse
import ak.im.module.removeFlag
import ak.im.module.toServerID
import ak.im.ui.activity.AKeyLauncherActivity
import ak.im.uitls.AKCAppConfiguration
import ak.im.uitls.AKCCheckPoint
import ak.im.utils.EventBusHelper
import ak.im.utils.HttpURLTools
import ak.im.utils.Log
import android.annotation.SuppressLint
import android.os.Looper
import api.CountServerClient
import app.AppContextProvider
import com.google.gson.Gson
import event.NetChangeEvent
import feedback.NodeDetectScore
import feedback.ServerRegisterRequest
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import network.NetworkUtils
import observer.BaseObserver
import okhttp3.MediaType
import okhttp3.RequestBody
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import ak.im.R

class AKCDiscoverManager {

    /**
     * Set to true only by the "start-on-line" event and never reset in this class; it gates waking
     * background detection on "cmr-action" events.
     */
    var isOnLine = false

    /**
     * Volatile because the mode-0 map in getDiscoverNodes writes it on whatever thread runs the
     * stream, while other threads may read it.
     */
    @Volatile
    var nodesHadInit: Boolean = false

    val forceAccess: MutableList<String> = emptyList<String>().toMutableList()

    /**
     * Written by getServer with the normalized id before its lookup runs, and by checkServer with
     * the first forced id whose bestAccessServer(true) succeeds.
     */
    var lastServerSearchKey: String = ""

    /**
     * 更新server信息
     */
    fun updateServer(callback: (DiscoverServerResponse) -> Unit) {
        Log.d("DISCOVER|AKCDiscoverManager", "UPDATE SERVER--> IN")
        // Only a call from the main thread is moved to a background thread; from any other thread
        // the work and the callback run inline on the caller's thread.
        val onMain = Thread.currentThread() == Looper.getMainLooper().thread
        val discoverServer: (AKCDiscoverInstance) -> Unit = { instance ->
            val serverResponse = instance.discoverServer()
            if (serverResponse.error.code != -1) {
                Log.e("DISCOVER|AKCDiscoverManager", "discoverServer:${serverResponse.error}")
            }
            callback(serverResponse)
        }
        // If no instance exists for the account's serverId, nothing runs and the callback is never
        // invoked.
        AKCDiscoverInstance.queryDiscoverInstanceBy(AccountManager.getInstance().serverId)?.let {
            if (onMain) {
                //异步
                doAsync {
                    discoverServer(it)
                }
            } else {
                discoverServer(it)
            }
        }
    }

    fun judgeNetIsOk(): Boolean {
        return NetworkUtils.isNetWorkAvailableInPhysical()
    }

    @SuppressLint("CheckResult")
    fun checkServer(callback: (Boolean) -> Unit, forceaccess: List<String> = emptyList()) {
        Log.d("DISCOVER|AKCDiscoverManager", "CHECK SERVER--> IN")
        val onMain = Thread.currentThread() == Looper.getMainLooper().thread
        val doIdParse = {
            val parse = {
                Log.d("DISCOVER|AKCDiscoverManager", "CHECK SERVER--> IDParse")
                var flag = false
                for (id in forceaccess) {
                    val instance = AKCDiscoverInstance.queryDiscoverInstanceBy(id)
                    // Ids are tried in list order and the first success stops the loop; an empty
                    // list, or no id with a stored instance, reports false.
                    if (instance != null && instance.bestAccessServer(true).error.code == -1) {
                        lastServerSearchKey = id
                        flag = true
                        break
                    }
                }
                callback(flag)
            }
            if (onMain) {
                doAsync {
                    parse()
                }
            } else {
                parse()
            }
        }
        doIdParse()
    }

    /**
     * 刷新server信息
     */
    @SuppressLint("CheckResult")
    fun refreshServer(
        callback: (DiscoverServerResponse) -> Unit,
        randomDelay: Boolean = false
    ) {
        Log.d("DISCOVER|AKCDiscoverManager", "REFRESH SERVER--> randomDelay:$randomDelay")
        val serverId = AccountManager.getInstance().serverId
        val onMain = Thread.currentThread() == Looper.getMainLooper().thread
        val doIdParse = {
            val refresh = {
                Log.d("DISCOVER|AKCDiscoverManager", "REFRESH SERVER--> IDParse")
                var serverResponse = DiscoverServerResponse(false, null, DiscoverError(0, ""))
                AKCDiscoverInstance.queryDiscoverInstanceBy(serverId)?.let {
                    serverResponse = it.discoverServer()
                    if (serverResponse.error.code == -1) {
                        // bestAccessServer(false) is only asked after discoverServer succeeded; a
                        // discovery error is returned as is.
                        serverResponse = it.bestAccessServer(false)
                    } else {
                        Log.e("DISCOVER|AKCDiscoverManager", "discoverServer:${serverResponse.error}")
                    }
                }
                callback(serverResponse)
            }
            if (onMain) {
                doAsync {
                    refresh()
                }
            } else {
                refresh()
            }
        }
        doIdParse()
    }

    fun getDiscoverNodes(mode: Int): Observable<List<AKCDiscoverNode>> {
        // Mode 0 loads and detects every node, mode 1 only loads and sorts, mode 2 schedules
        // delayed background detection, and any other value yields an empty list.
        when (mode) {
            0 -> {
                val l = ArrayList<NodeDetectScore>()
                val finished = AtomicInteger(0)
                // Registering here is what lets onEventMainThread receive NetChangeEvent; it
                // happens on every mode-0 call.
                EventBusHelper.register(this)
                return AKCDiscoverNode
                    .loadNodes()
                    .map {
                        // Detection of each node is subscribed separately, so this map returns the
                        // node list before the detections finish.
                        it.forEachIndexed { index, node ->
                            HttpURLTools.initIdNodeHosts(node.ip)
                            node.detect(true).doFinally {
                                // 最后一个节点检测结束后上报收集的检测结果
                                if (finished.incrementAndGet() == it.size) synchronized(l) {
                                    // The upload is keyed by the enterprise id when a server
                                    // object is set, otherwise by the account's serverId.
                                    val enterpriseId = if (AccountManager.getInstance().server != null)
                                        AccountManager.getInstance().server.enterpriseId
                                    else
                                        AccountManager.getInstance().serverId
                                    // The scores gathered are uploaded once every node's
                                    // detection has finished and then cleared.
                                    upLoadDiscoverError(enterpriseId, "detect", l)
                                    l.clear()
                                }
                            }.subscribe({ }, { _ ->
                                synchronized(l) { l.add(NodeDetectScore(node.id, node.detectScore)) }
                            })
                        }
                        // Set once detections have been started, not when they have finished.
                        nodesHadInit = true
                        it
                    }
            }
            1 -> return AKCDiscoverNode
                .loadNodes()
                .map {
                    // No detection is run; nodes come back in ascending detectScore order, lowest
                    // first.
                    it.sortedBy { node -> node.detectScore }
                }
            2 -> {
                Log.d("DISCOVER|AKCDiscoverManager", "DiscoverNodeLoadMode_BackgroundDetect will start")
                // The delay is a random whole number of seconds from 60 to 180 inclusive, on the
                // io scheduler; the timer's subscription is not kept, so it cannot be cancelled
                // here.
                Observable.timer((1 * 60L..3 * 60L).random(), TimeUnit.SECONDS, Schedulers.io())
                    .subscribe {
                        Log.d("DISCOVER|AKCDiscoverManager", "DiscoverNodeLoadMode_BackgroundDetect started")
                        AKCDiscoverNode.detectBackground(60, true)
                    }
                // Emits one empty list and never completes; the detection above is independent of
                // this stream.
                return Observable.create<List<AKCDiscoverNode>> { result ->
                    result.onNext(emptyList())
                }
            }
            else -> return Observable.create<List<AKCDiscoverNode>> { result ->
                result.onNext(emptyList())
            }
        }
    }

    /**
     * Uploads the collected scores under the "discovery" path and then empties the list, so a
     * second call with the same list sends nothing; an empty list is skipped.
     */
    fun dealCollection(id: String, a: MutableList<NodeDetectScore>) {
        a.takeIf {
            it.size > 0
        }?.let {
            upLoadDiscoverError(id, "discovery", a)
            it.clear()
        }
    }

    /**
     * Delivered on the main thread, and only after getDiscoverNodes(0) has registered this
     * manager.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: NetChangeEvent?) {
        Log.d("DISCOVER|AKCDiscoverManager", "NetChangeEvent:${event?.action}")
        // The nullable equals yields false for a null event or action, so such events do nothing.
        if (isOnLine && event?.action.equals("cmr-action")) {
            val available = NetworkUtils.isNetWorkAvailableInPhysical()
            Log.d("DISCOVER|AKCDiscoverManager", "available:$available")
            if (available) {
                //wake up background detect
                AKCDiscoverNode.detectBackground(60)
            }
        }
        // Each "start-on-line" event schedules another delayed background detection; repeated
        // events are not filtered.
        if (event?.action.equals("start-on-line")) {
            isOnLine = true
            //启动discovery节点解析
            getDiscoverNodes(2)
                .subscribe()
        }
    }

    @SuppressLint("CheckResult")
    fun getServer(
        serverSearchKeyIn: String,
        onManualRefresh: Int,
        callback: (DiscoverServerResponse) -> Unit,
        callbackOnMainThread: Boolean = false,
        allowDetectServer: Boolean = false
    ) {
        // An empty key throws IllegalArgumentException on the caller's thread before any work is
        // scheduled.
        require(serverSearchKeyIn.isNotEmpty()) { "serverSearchKeyIn isempty" }
        // Copy of the policy flags so that clearing flag 2 below leaves onManualRefresh untouched;
        // the subscriber later checks the original value.
        var policys = onManualRefresh
        val serverSearchKey = toServerID(serverSearchKeyIn)
        lastServerSearchKey = serverSearchKey
        Log.d(
            "DISCOVER|AKCDiscoverManager",
            "serversearchkeyIn:${serverSearchKeyIn},searchKey:${serverSearchKey},ServerGetPolicy:${ServerGetPolicyF(policys)}"
        )
        Log.d("DISCOVER|AKCDiscoverManager", "RUN IN0: ${Thread.currentThread().name}")
        var observable = Observable.create<DiscoverServerResponse> { next ->
            Log.d("DISCOVER|AKCDiscoverManager", "RUN IN1: ${Thread.currentThread().name}")
            // Code 600002 is filtered out in the subscriber, so when this check fails the callback
            // is never invoked.
            if (!AKCAppConfiguration.checkmtls()) {
                next.onNext(DiscoverServerResponse(false, null, DiscoverError(600002, "")))
                return@create
            }
            // With flag 2 a stored instance is tried first. If there is none or it fails, the flag
            // is dropped so the node queries below run without it.
            if (hasFlag(policys, 2)) {
                AKCDiscoverInstance.queryDiscoverInstanceBy(serverSearchKey)?.let {
                    val cachedServer = it.bestAccessServer(true)
                    if (cachedServer.error.code == -1) {
                        next.onNext(cachedServer)
                        return@create
                    }
                }
                policys = removeFlag(policys, 2)
            }
            // 带"."的search key按IP(:端口)直接构造实例
            if (serverSearchKey.contains(".")) {
                val instance = AKCDiscoverInstance()
                instance.searchKey = serverSearchKey
                instance.server_id = serverSearchKey
                instance.network_type = "normal"
                val server_net_info = ServerNetInfo()
                server_net_info.node_type = "main"
                server_net_info.public_ip =
                    if (serverSearchKey.contains(":")) serverSearchKey.split(":")
                        .first() else serverSearchKey
                server_net_info.discovery_port =
                    if (serverSearchKey.contains(":")) serverSearchKey.split(":")
                        .last() else "30149"
                server_net_info.net_type = "normal"
                server_net_info.server_id = server_net_info.public_ip
                HttpURLTools.initMainServerHosts(server_net_info.public_ip)
                instance.server_net_info.add(server_net_info)
                // Best-access info is configured and the instance saved before discoverServer runs
                // on it.
                instance.configBestAccessServerNetInfo()
                instance.save()
                val instanceResponse = instance.discoverServer()
                if (instanceResponse.error.code != -1) {
                    next.onNext(instanceResponse)
                } else {
                    next.onNext(instance.bestAccessServer())
                }
                return@create
            }
            // l collects scores of nodes that failed in this lookup. serverResponse starts with
            // code 0, so if no node is tried, it is returned as a failure.
            val l = ArrayList<NodeDetectScore>()
            var allNodesFailed = false
            var serverResponse =
                DiscoverServerResponse(false, null, DiscoverError(0, ""))
            val discoverHandler = {
                for (node in AKCDiscoverNode.loadNodesSync().sortedBy { it.detectScore }) {
                    val responseOnNode = node.queryDiscoverInstance(policys, serverSearchKey)
                    if (responseOnNode.error.code != -1) {
                        //300001 is access error
                        if (responseOnNode.error.code == 300001) {
                            // Access errors are reported as the HTTP status plus 310000; for
                            // example, a 503 becomes 310503.
                            node.report(responseOnNode.error.httpStatusCode + 310000)
                            l.add(
                                NodeDetectScore(
                                    node.id,
                                    node.detectScore
                                )
                            )
                        } else if (responseOnNode.error.code != 600000 && responseOnNode.error.code != 600001) {
                            // Codes 600000 and 600001 are neither reported to the node nor
                            // collected for upload.
                            node.report(responseOnNode.error.code)
                            l.add(
                                NodeDetectScore(
                                    node.id,
                                    node.detectScore
                                )
                            )
                        }
                        // Fields are copied into the existing error object, so after a full pass
                        // the response carries the last failing node's error.
                        serverResponse.error.code = responseOnNode.error.code
                        serverResponse.error.description =
                            responseOnNode.error.description
                        if (!allNodesFailed) {
                            // Latches true once any node fails with a code other than 600000 or
                            // 600001 and has 5 or more detect failures; later nodes cannot reset
                            // it.
                            allNodesFailed = responseOnNode.error.code != 600000 && responseOnNode.error.code != 600001 && node.detectFailedCount >= 5
                        }
                    } else {
                        // A success code without an instance throws; this is caught by the
                        // subscriber's error handler and turned into the unknown-error callback.
                        require(responseOnNode.instance != null) { "instance is null" }
                        node.report(0)
                        Log.d("DISCOVER|AKCDiscoverManager", "DiscoverInstanceStatusF:${DiscoverInstanceStatusF(responseOnNode.status)}")
                        Log.d("DISCOVER|AKCDiscoverManager", "ServerGetPolicyF:${ServerGetPolicyF(policys)}")
                        // If the status lacks flag 2 and the policy lacks flag 4,
                        // bestAccessServer(true) is tried first. Rediscovery happens only when it
                        // fails with a code other than 600003.
                        if (!hasFlag(responseOnNode.status, 2) && !hasFlag(policys, 4)) {
                            serverResponse = responseOnNode.instance!!.bestAccessServer(true)
                            if (serverResponse.error.code != -1 && serverResponse.error.code != 600003) {
                                serverResponse =
                                    responseOnNode.instance!!.discoverServer()
                                if (serverResponse.error.code == -1) {
                                    serverResponse =
                                        responseOnNode.instance!!.bestAccessServer(false)
                                } else {
                                    Log.e("DISCOVER|AKCDiscoverManager", "discoverServer:${serverResponse.error}")
                                }
                            }
                        } else {
                            // If the status has flag 2 or the policy has flag 4, discovery always
                            // runs before bestAccessServer(false).
                            serverResponse = responseOnNode.instance!!.discoverServer()
                            if (serverResponse.error.code == -1) {
                                serverResponse = responseOnNode.instance!!.bestAccessServer(false)
                            } else {
                                Log.e("DISCOVER|AKCDiscoverManager", "discoverServer:${serverResponse.error}")
                            }
                        }
                    }
                    // A success or a code accepted by needStopParse ends the walk. Otherwise
                    // background detection is woken and the next node is tried.
                    if (serverResponse.error.code == -1 || needStopParse(serverResponse.error.code)) {
                        break
                    }
                    //wake up background detect
                    AKCDiscoverNode.detectBackground(10, false)
                }
            }
            discoverHandler()
            // Failure scores are uploaded under the normalized search key before the result is
            // emitted.
            dealCollection(serverSearchKey, l)
            if (serverResponse.error.code == -1) {
                require(serverResponse.server != null) { "server is null" }
                next.onNext(serverResponse)
            } else if (allNodesFailed && serverResponse.error.code != 600003) {
                AKCDiscoverNode.updateNodesOnline().subscribe(object : BaseObserver<Boolean>() {
                    override fun onNext(t: Boolean) {
                        // The second pass may leave either a success or the last node's error in
                        // serverResponse, and that response is emitted either way.
                        discoverHandler()
                        dealCollection(serverSearchKey, l)
                        next.onNext(serverResponse)
                    }

                    override fun onError(e: Throwable) {
                        if (e is AKCDiscoverGlobal.DiscoverGlobalException) {
                            // A discovery exception's own error replaces the response error; any
                            // other exception gives 200007 with a localized hint.
                            serverResponse.error.code = e.error.code
                            serverResponse.error.description = e.error.description
                        } else {
                            serverResponse.error.code = 200007
                            serverResponse.error.description = AppContextProvider.get().getString(
                                R.string.login_failed_hint_17
                            )
                        }
                        next.onNext(serverResponse)
                    }
                })
            } else {
                next.onNext(serverResponse)
            }
        }
        // Calls with callbackOnMainThread made from the main thread run on io and deliver on main.
        // Calls with callbackOnMainThread made off the main thread run in place and deliver on
        // main. Calls without it made from the main thread run and deliver on io. Calls without it
        // made off the main thread run synchronously on the caller.
        val onMain = Thread.currentThread().id == Looper.getMainLooper().thread.id
        if (callbackOnMainThread) {
            if (onMain) {
                observable = observable.subscribeOn(Schedulers.io())
            }
            observable = observable.observeOn(AndroidSchedulers.mainThread())
        } else if (onMain) {
            observable = observable.subscribeOn(Schedulers.io())
        }
        observable.subscribe({ serverResponse ->
            Log.d("DISCOVER|AKCDiscoverManager", "getServer over:${serverResponse.error.code},thread:${Thread.currentThread().name}")
            if (serverResponse.error.code == -1) {
                // On success the normalized key and the server's enterprise id are stored as
                // temporary server info.
                val server = serverResponse.server
                if (server != null) {
                    AccountManager.getInstance().setTempServerInfo(
                        serverSearchKey,
                        server.enterpriseId
                    )
                }
            } else {
                // Retries once with policy 2 when the launcher activity is on top, the original
                // policy lacked flag 2 and allowDetectServer is set. The retry passes the default
                // false, so it cannot retry again, and this attempt's callback is skipped.
                if (AKApplication.getTopActivity() != null && AKApplication.getTopActivity() is AKeyLauncherActivity
                    && !hasFlag(onManualRefresh, 2) && allowDetectServer
                ) {
                    getServer(serverSearchKeyIn, 2, callback, callbackOnMainThread)
                    return@subscribe
                }
                val check_login = AKCCheckPoint.isChecking("CHECKPOINT_LOGIN")
                if (check_login != null) {
                    // An open login checkpoint is closed and logged with ls "0", the error code as
                    // fr and its description as tex.
                    val closeAct = AKCCheckPoint.endCheckAction("CHECKPOINT_LOGIN")
                    if (closeAct != null) {
                        AKCCheckPoint.aliyunLog(
                            closeAct.info(
                                mapOf(
                                    "ls" to "0",
                                    "fr" to serverResponse.error.code.toString(),
                                    "tex" to serverResponse.error.description
                                )
                            ),
                            AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_LOGIN.value
                        )
                    }
                }
            }
            // Every result except 600002 reaches the callback.
            if (serverResponse.error.code != 600002) {
                callback.invoke(serverResponse)
            }
        }, { e ->
            Log.e("DISCOVER|AKCDiscoverManager", "getServer error is ${e.message}")
            e.printStackTrace()
            // Exceptions, including failed require checks in the stream, reach the callback as
            // code 0 with a localized unknown-error text.
            val string = AppContextProvider.get().getString(R.string.unkown_excp)
            callback.invoke(
                DiscoverServerResponse(
                    false, null, DiscoverError(0, string)
                )
            )
        })
    }

    /**
     * Holds the single manager, created when Holder is first used.
     */
    private object Holder {
        val INSTANCE = AKCDiscoverManager()
    }

    companion object {
        /**
         * Resolved lazily on first access to instance.
         */
        val instance: AKCDiscoverManager by lazy { Holder.INSTANCE }

        @SuppressLint("CheckResult")
        fun upLoadDiscoverError(id: String, url: String, data: List<NodeDetectScore>) {
            // An empty list sends no request.
            if (data.isEmpty()) {
                return
            }
            Log.i("DISCOVER|AKCDiscoverManager", "upLoadDiscoverError data is ${data.size}")
            val request = ServerRegisterRequest()
            request.serverId = id
            request.url = "/$url"
            request.nodeData = data
            val body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                Gson().toJson(request)
            )
            CountServerClient(AccountManager.getCountServerURL(), false, false).AKAPI
                .upLoadDiscoverError(body)
                .subscribeOn(Schedulers.io())
                .subscribe({ }, { e ->
                    Log.i("DISCOVER|AKCDiscoverManager", "upLoadDiscoverError failed," + e.message)
                })
        }
    }
}
