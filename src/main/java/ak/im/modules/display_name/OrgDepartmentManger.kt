package ak.im.modules.display_name

import ak.im.module.GroupUser
import ak.im.module.User
import ak.im.sdk.manager.EnterpriseManager
import ak.im.sdk.manager.UserManager

/**
 * 组织部门显示: the department names shown next to a user.
 */
object OrgDepartmentManger {
    /** Guards against a loop in the parent links. */
    private const val MAX_DEPTH = 32

    /**
     * The name of the user's own department, or "" when it is unknown.
     */
    @JvmStatic
    fun getUserSimpleOrgName(user: User): String {
        return EnterpriseManager.getInstance().getOrganizationById(user.getmDepartment().toString())?.mDepartment ?: ""
    }

    @JvmStatic
    fun getGroupUserSimpleOrgName(groupUser: GroupUser): String {
        val user = UserManager.getInstance().getUserInfoByName(groupUser.name, false, false) ?: return ""
        return getUserSimpleOrgName(user)
    }

    /**
     * The whole department path from the top, e.g. "Company/Sales/East", or null when the user or
     * the department is unknown.
     */
    @JvmStatic
    fun getDetailOrgNameWithGroupDuty(user: User?): String? {
        if (user == null) return null
        val names = ArrayList<String>()
        var org = EnterpriseManager.getInstance().getOrganizationById(user.getmDepartment().toString())
        while (org != null && names.size < MAX_DEPTH) {
            names.add(0, org.mDepartment ?: "")
            val parent = org.mParentId
            org = if (parent.isNullOrEmpty() || parent == org.mId) null
            else EnterpriseManager.getInstance().getOrganizationById(parent)
        }
        return if (names.isEmpty()) null else names.joinToString("/")
    }
}
