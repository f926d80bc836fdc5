/*
 * Handles a tap on a restore row: restores the backup at the tapped row's index in the activity's
 * map, then restarts the launcher.
 */
package ak.im.ui.activity

import ak.application.AKApplication
import ak.im.sdk.manager.AccountManager

import android.content.Intent
import android.view.View

class RestoreItemClickListener(private val activity: NewChooseEnterpriseActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The tag must be an Int index into map.
        AccountManager.getInstance().newRestoreChoosedDate(activity.map[v?.tag as Int])
        AKApplication.finishLaucherActivity()
        activity.startActivity(Intent(activity, AKeyLauncherActivity::class.java))
        activity.finish()
    }
}
