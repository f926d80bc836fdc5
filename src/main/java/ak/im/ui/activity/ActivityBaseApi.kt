package ak.im.ui.activity

import ak.view.AKeyDialog
import android.app.Activity
import android.content.Context
import android.view.View
import android.view.Window
import androidx.annotation.StringRes
import callback.SecModeCallback
import io.reactivex.Observable
import listener.SoftKeyboardListener

/**
 * The screen helper every base activity holds as `iBaseActivity`: progress and alert dialogs,
 * toasts, the soft keyboard, permissions and window flags. Kotlin, so Kotlin callers can name the
 * alert buttons (`onPosClick =`, `onNegClick =`).
 */
interface ActivityBaseApi {
    val activity: Activity
    val context: Context
    val window: Window

    fun getString(@StringRes resId: Int): String
    fun getScreenWidth(): Int
    fun getScreenHeight(): Int

    fun showPGDialog(msg: String?)
    fun showPGDialog(@StringRes resId: Int)
    fun showPGDialog(title: String?, msg: String?)
    fun showPGDialog(title: String?, msg: String?, cancelable: Boolean)
    fun dismissPGDialog()

    fun showToast(msg: String?)
    fun showToast(@StringRes resId: Int)
    fun showHintMsg(msg: String?)

    /** One button ("OK"); a click closes the alert, then runs [listener]. */
    fun showAlertDialog(msg: String?, listener: View.OnClickListener?): AKeyDialog
    fun showAlertDialog(msg: String?, btnText: String?, listener: View.OnClickListener?, cancelable: Boolean): AKeyDialog
    fun showAlertDialog(msg: String?, posText: String?, negText: String?,
                        onPosClick: View.OnClickListener?, onNegClick: View.OnClickListener?): AKeyDialog
    fun showAlertDialog(msg: String?, posText: String?, negText: String?,
                        onPosClick: View.OnClickListener?, onNegClick: View.OnClickListener?, cancelable: Boolean): AKeyDialog
    /** Titled confirmation: OK runs [listener], Cancel only closes. */
    fun showTIPAlertDialog(msg: String?, listener: View.OnClickListener?)
    fun dismissAlertDialog()

    fun closeInput()
    fun closeInput(view: View?)
    fun registerSoftKeyboardListener(listener: SoftKeyboardListener)
    fun defaultClickEventResponseTime(): Long

    fun requestPermission(permission: String): Observable<Boolean>
    fun isAllowSendNotification(): Boolean

    fun registerSecurityChangedListener(listener: SecurityChangedListener)
    fun useSecModeUI(): Boolean
    fun openOrCloseSecMode(callback: SecModeCallback)

    fun requestFullScreenAndLayoutStable(stable: Boolean)
    fun translucentStatusBar()
    fun useAKTextScale(scale: Float)

    /** Told when the app switches between secure and plain mode. */
    fun interface SecurityChangedListener {
        fun onSecurityChanged()
    }
}
