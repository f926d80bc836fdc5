package ak.im.utils

import ak.im.uitls.AKCAppConfiguration
import ak.im.ui.activity.AKeyLauncherActivity
import android.app.Activity
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.TokenResultListener
import java.lang.ref.WeakReference

/** One-key (carrier number) login through the number-auth SDK. */
object OneKeyLoginHelper {
    /** The app's key for the number-auth service (system property "akeychat.onekey.sdkinfo"). */
    val authSdkInfo: String
        get() = System.getProperty("akeychat.onekey.sdkinfo") ?: ""

    /** Opens the carrier's authorization page; the token arrives at the listener given to the helper. */
    fun startOneLogin(activity: Activity, helper: PhoneNumberAuthHelper?) {
        if (helper == null) {
            Log.w("OneKeyLoginHelper", "number auth not initialised")
            return
        }
        helper.getLoginToken(activity, AKCAppConfiguration.oneKeyApiOutTime())
    }

    /** Hands the SDK's results to the launcher on its main thread, while it is still alive. */
    fun getTokenResultListener(launcher: WeakReference<AKeyLauncherActivity>): TokenResultListener =
        object : TokenResultListener {
            override fun onTokenSuccess(s: String) {
                launcher.get()?.let { it.runOnUiThread { it.onTokenSuccess(s) } }
            }

            override fun onTokenFailed(s: String) {
                launcher.get()?.let { it.runOnUiThread { it.onTokenFailed(s) } }
            }
        }
}
