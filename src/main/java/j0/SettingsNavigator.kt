package j0

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import ak.im.utils.Log

/** Opens a system settings screen for this app. */
object SettingsNavigator {
    /** The app's notification settings. */
    const val TYPE_NOTIFICATION = 6

    /**
     * Opens the settings screen of [type] ([TYPE_NOTIFICATION], anything else: the app's details);
     * a positive [requestCode] starts it for a result. [done] gets whether a screen was opened.
     */
    @JvmStatic
    fun toSet(type: Int, requestCode: Int, activity: Activity, done: (Boolean) -> Unit) {
        val intent = if (type == TYPE_NOTIFICATION) {
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
        } else {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
        }
        val opened = try {
            if (requestCode > 0) activity.startActivityForResult(intent, requestCode) else activity.startActivity(intent)
            true
        } catch (e: Exception) {
            Log.w("SettingsNavigator", "cannot open settings $type: $e")
            false
        }
        done(opened)
    }
}
