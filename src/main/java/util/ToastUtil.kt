/*
 * Posts every toast to the main looper, so callers on any thread can show one. Without an
 * application context, the message is only logged and dropped.
 */
package util

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import app.AppContextProvider
import ak.im.utils.Log

/** Toasts from any thread, with the application context. */
object ToastUtil {
    private val main = Handler(Looper.getMainLooper())

    @JvmStatic
    @JvmOverloads
    fun showToast(msg: String, duration: Int = Toast.LENGTH_SHORT) {
        val context = AppContextProvider.get()
        if (context == null) {
            Log.w("ToastUtil", "no context for toast: $msg")
            return
        }
        main.post { Toast.makeText(context, msg, duration).show() }
    }
}
