package ak.im.modules.dlp

import ak.im.module.User

/**
 * The screen showing who may open a file (DLPSettingActivity).
 */
interface DlpLimitView {
    fun refreshSelectedUser(users: MutableList<User>)

    /** Viewing a file everyone may open. */
    fun handleShowModeFullAccess()

    /** Viewing a file limited to some users. */
    fun handleShowModeLimitUser()

    /** Configuring a file with no user chosen yet (everyone may open it). */
    fun handleConfigModeFullAccess()

    /** Configuring a file limited to the chosen users. */
    fun handleConfigModeLimitUser()
}
