/*
 * Presenter for a DLP access-limit screen: it reads the shared DLP manager's mode and pending
 * config, keeps a list of user names allowed access, and switches the view between four display
 * states. prepareData turns the stored names into users and shows them. A user picker opened by
 * startSelectUser returns through onActivityResult; each returned entry is cut at "@", looked up
 * and appended to the names. saveData writes a name list back into the config, and only in
 * CONFIG_MODE. Mode and config are read once at construction, so the manager must be set up first,
 * as DlpSendDialog does when it opens.
 */
package ak.im.modules.dlp

import ak.im.module.Group
import ak.im.module.User
import ak.im.sdk.manager.UserManager
import ak.im.sdk.manager.GroupManager
import ak.im.ui.activity.ActivityBaseApi
import ak.im.utils.AkeyChatUtils
import ak.im.utils.Log
import android.app.Activity
import android.content.Intent

class DlpLimitPresenterImpl private constructor(private val view: DlpLimitView) : DlpLimitPresenter {
    companion object {
        fun newInstance(view: DlpLimitView): DlpLimitPresenterImpl {
            return DlpLimitPresenterImpl(view)
        }
    }

    private val dlpManager: DLPManger = DLPManger.instance

    /**
     * 当前模式 CONFIG_MODE / VIEW_MODE
     */
    private val currentMode: DLPModeEnum = dlpManager.mCurrentMode

    /**
     * 当前权限配置
     */
    private var dlpInfo: DLPInfo? = dlpManager.mDLPConfigExtraInfo?.dlpInfo

    /**
     * 配置DLP的时候可以为null，这个时候需要为默认权限(所有人可见)，配置完了即有配置权限的人名单
     */
    private var selectedUserNames: MutableList<String>? = dlpInfo?.accessUserNameList

    fun getMView(): DlpLimitView {
        return view
    }

    /**
     * 结果返回之后更新UI
     */
    private fun handleSelectResult(data: Intent?) {
        data?.let {
            val userAims = it.getStringArrayListExtra("aim_user_list")
            resolveUserNames(userAims)
        }
    }

    /**
     * 转换userAims为userName
     */
    private fun resolveUserNames(userAims: ArrayList<String>?) {
        val users = mutableListOf<User>()
        if (userAims == null) return
        userAims.forEach {
            // Keeps the part before the first "@", e.g. "alice@host" becomes "alice".
            val simpleUserName = it.split("@".toRegex()).dropLastWhile { part -> part.isEmpty() }.toTypedArray()[0]
            // Entries with no matching user info are skipped silently.
            UserManager.getInstance().getUserInfoByName(simpleUserName, false, false)?.run {
                users.add(this)
            }
        }
        /*
        加入缓存当中
         */
        if (selectedUserNames.isNullOrEmpty()) {
            selectedUserNames = mutableListOf()
        }
        users.forEach {
            selectedUserNames?.add(it.name)
        }
        /*
        展示效果
         */
        showSelectedUsers(users)
    }

    /**
     * 展示选中的用户
     */
    private fun showSelectedUsers(users: MutableList<User>) {
        view.refreshSelectedUser(users)
        /*
        更新UI
         */
        updateModeViews()
    }

    /**
     * 根据模式刷新UI
     */
    private fun updateModeViews() {
        // Mode and whether any name is selected pick the view state: VIEW plus none is full
        // access, VIEW plus some is the limited list, and CONFIG follows the same split.
        if (currentMode == DLPModeEnum.VIEW_MODE && selectedUserNames.isNullOrEmpty()) {
            // 查看文件已选完全访问权限
            view.handleShowModeFullAccess()
        } else if (currentMode == DLPModeEnum.VIEW_MODE && !selectedUserNames.isNullOrEmpty()) {
            // 查看文件权限列表信息
            view.handleShowModeLimitUser()
        } else if (currentMode == DLPModeEnum.CONFIG_MODE && selectedUserNames.isNullOrEmpty()) {
            // 配置文件发送权限未选
            view.handleConfigModeFullAccess()
        } else if (currentMode == DLPModeEnum.CONFIG_MODE && !selectedUserNames.isNullOrEmpty()) {
            // 配置文件发送权限已选
            view.handleConfigModeLimitUser()
        }
    }

    override fun getMaxCount(): Int {
        // Configuring has no selection cap; viewing caps at the current name count, e.g. 3 names
        // gives 3 and a null list gives 0.
        return if (currentMode == DLPModeEnum.CONFIG_MODE) {
            Int.MAX_VALUE
        } else {
            selectedUserNames?.size ?: 0
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful result for REQUEST_SELECT_USER is handled; cancelled or other requests
        // change nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == AkeyChatUtils.REQUEST_SELECT_USER) {
                handleSelectResult(data)
            }
        }
    }

    override fun prepareData() {
        /*
        初始user
         */
        val users = selectedUserNames?.mapNotNull {
            // Names with no user info are dropped, so the result can be empty while
            // selectedUserNames is not.
            return@mapNotNull UserManager.getInstance().getUserInfoByName(it, false, false)
        }?.toMutableList()
        if (users == null || users.isEmpty()) {
            // updateModeViews decides from selectedUserNames, so names that all failed to resolve
            // still give the limited-user state.
            updateModeViews()
        } else {
            //展示已选用户
            showSelectedUsers(users)
        }
    }

    override fun saveData(needSavedNameList: List<String>) {
        if (currentMode != DLPModeEnum.CONFIG_MODE) {
            Log.i("DLPLimitPresenterImpl", "VIEW_MODE do not save data")
            return
        }
        if (dlpInfo == null) {
            Log.e("DLPLimitPresenterImpl", "dlp info should not be null")
            return
        }
        // An empty list is stored as null, which stands for the default full access;
        // selectedUserNames is not updated here.
        dlpInfo?.accessUserNameList = if (needSavedNameList.isEmpty()) null else needSavedNameList
    }

    override fun startSelectUser(activity: ActivityBaseApi, forbiddenNameList: ArrayList<String>) {
        val group: Group? = GroupManager.getInstance().getGroupBySimpleName(DLPManger.instance.mGroupSimpleName)
        // A group matching the manager's stored group name opens the group member picker;
        // otherwise the general user picker opens. Both take forbiddenNameList and have no
        // practical count limit.
        if (group != null) {
            /*
              群组默认选择群成员
            */
            AkeyChatUtils.startSelectGroupMembers4DLP(
                activity,
                DLPManger.instance.mGroupSimpleName,
                forbiddenNameList,
                Int.MAX_VALUE
            )
        } else {
            AkeyChatUtils.startSelectUserActivity(activity, forbiddenNameList, false, Int.MAX_VALUE, null)
        }
    }
}
