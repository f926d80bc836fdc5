package ak.push

import ak.application.AKApplication
import ak.im.sdk.manager.IntentManager
import ak.im.utils.Log
import android.app.Activity
import android.content.Context
import app.AppContextProvider
import com.alibaba.fastjson.JSON
import com.asim.protobuf.Akeychat
import iq.ManagerIQ
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import org.jivesoftware.smack.packet.IQ

/**
 * The push registration: the vendor's push token (MiPush, FCM, ...) is kept and registered with
 * the IM server ("push" IQ) so messages can reach the device while it is offline.
 */
class AKPushManager private constructor() {
    companion object {
        private const val TAG = "AKPushManager"
        private const val PREFS = "ak_push"
        private val INSTANCE = AKPushManager()

        @JvmStatic
        fun getInstance(): AKPushManager = INSTANCE
    }

    private var token: String? = null
    private var pushType: String = ""
    private var errorMsg: String? = null

    private fun prefs() = AppContextProvider.get().getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Picks the vendor push of this phone and restores the token it gave last time. */
    fun initPush() {
        pushType = AKApplication.getPushType()
        token = prefs().getString("token", null)
        Log.i(TAG, "push $pushType, token ${if (token == null) "none" else "kept"}")
    }

    /** Tells the server to stop pushing to this device and forgets the token. */
    fun unregisterPush() {
        val old = token ?: return
        val type = prefs().getString("type", pushType) ?: pushType
        token = null
        prefs().edit().remove("token").remove("type").apply()
        send("remove", old, type)
    }

    /** Registers the kept token with the server (when there is one and the account is online). */
    @JvmOverloads
    fun maybeRegisterPushToServer(isHideNotifyLayout: Boolean = false) {
        val current = token
        if (current == null) {
            if (!isHideNotifyLayout) Log.i(TAG, "no push token yet${errorMsg?.let { ": $it" } ?: ""}")
            return
        }
        send("add", current, pushType)
    }

    /** A vendor push service handed out a token. */
    @JvmOverloads
    fun registerSuccess(regId: String, type: String = pushType) {
        token = regId
        pushType = type
        errorMsg = null
        prefs().edit().putString("token", regId).putString("type", type).apply()
        maybeRegisterPushToServer(true)
    }

    fun setErrorMsg(msg: String) {
        errorMsg = msg
        Log.w(TAG, "push registration failed: $msg")
    }

    /** A push opened the launcher (OPPO puts the payload in the intent): handle it like a pass-through push. */
    fun handleOppoPushEvent(activity: Activity, type: String?, body: String?) {
        if (type.isNullOrEmpty() || body.isNullOrEmpty()) return
        try {
            IntentManager.getSingleton().handleIntent(activity, type, JSON.parseObject(body))
        } catch (e: Exception) {
            Log.w(TAG, "bad push payload: ${e.message}")
        }
    }

    private fun send(action: String, pushToken: String, type: String) {
        val request = Akeychat.PushRequest.newBuilder().setAction(action).setPushType(type).setToken(pushToken).build()
        Observable.fromCallable { Akeychat.OpBaseResult.parseFrom(ManagerIQ.query("push", IQ.Type.set, request)) }
            .subscribeOn(Schedulers.io())
            .subscribe({ Log.i(TAG, "push $action: ${it.returnCode} ${it.description}") },
                { Log.w(TAG, "push $action not sent: ${it.message}") })
    }
}
