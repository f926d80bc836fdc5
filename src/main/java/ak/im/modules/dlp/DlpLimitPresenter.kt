/*
 * Presenter of the access-list screen: it loads the stored setting, saves chosen user names, and
 * opens the member picker with names it may not offer.
 */
package ak.im.modules.dlp

import ak.im.ui.activity.ActivityBaseApi
import android.content.Intent

interface DlpLimitPresenter {
    fun getMaxCount(): Int

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)

    fun prepareData()

    fun saveData(needSavedNameList: List<String>)

    fun startSelectUser(activity: ActivityBaseApi, forbiddenNameList: ArrayList<String>)
}
