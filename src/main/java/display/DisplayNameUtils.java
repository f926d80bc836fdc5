package display;

import android.text.TextUtils;

import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.User;
import ak.im.modules.display_name.OrgDepartmentManger;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.UserManager;

/**
 * The names shown for users: the contact remark first, then (in a group) the group nickname, then
 * the user's own nickname / akey id / user name. "WithoutOrgGroup" names carry no department.
 */
public final class DisplayNameUtils {
    private DisplayNameUtils() {
    }

    public static String getUserDisplayNameWithoutOrgGroup(User user) {
        return user == null ? "" : user.getDisplayName();
    }

    public static String getUserDisplayNameWithoutOrgGroup(String userName) {
        User user = UserManager.getInstance().getUserInfoByName(userName);
        return user == null ? userName : user.getDisplayName();
    }

    public static String getGroupUserDisplayNameWithoutOrgGroup(GroupUser groupUser) {
        if (groupUser == null) {
            return "";
        }
        User user = userOf(groupUser);
        if (user != null && !TextUtils.isEmpty(user.getRemarkName())) {
            return user.getRemarkName();
        }
        return getGroupUserDisplayNameWithoutOrgGroupIgnorRemark(groupUser);
    }

    public static String getGroupUserDisplayNameWithoutOrgGroup(String userName, String groupSimpleName) {
        Group group = GroupManager.getInstance().getGroupBySimpleName(groupSimpleName);
        GroupUser member = group == null ? null : group.getMemberByName(userName);
        return member != null ? getGroupUserDisplayNameWithoutOrgGroup(member) : getUserDisplayNameWithoutOrgGroup(userName);
    }

    /** The group nickname, else the user's nickname / akey id / user name; the contact remark is not used. */
    public static String getGroupUserDisplayNameWithoutOrgGroupIgnorRemark(GroupUser groupUser) {
        if (!TextUtils.isEmpty(groupUser.getGroupNickName())) {
            return groupUser.getGroupNickName();
        }
        User user = userOf(groupUser);
        return user != null ? user.getDisplayNickName() : groupUser.getName();
    }

    /** The display name followed by the user's department in parentheses, when the department is known. */
    public static String getUserDisplayNameWithOrg(User user) {
        if (user == null) {
            return "";
        }
        String org = OrgDepartmentManger.getUserSimpleOrgName(user);
        return TextUtils.isEmpty(org) ? user.getDisplayName() : user.getDisplayName() + " (" + org + ")";
    }

    private static User userOf(GroupUser groupUser) {
        User user = groupUser.getUser();
        return user != null ? user : UserManager.getInstance().getUserInfoByName(groupUser.getName());
    }
}
