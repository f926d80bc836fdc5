/*
 * Describes one member's place in a group. The name is fixed, while the user profile, role, group
 * nickname and the in-group and muted flags can change. isOwnerOrManager recognizes only the owner
 * and admin constants.
 */
package ak.im.module;

/**
 * 群成员：成员用户名、对应的用户资料、群内角色（owner/admin/member）、在群内的昵称
 */
public class GroupUser {
    public static final String ROLE_OWNER = "owner";
    public static final String ROLE_ADMIN = "admin";
    public static final String ROLE_MEMBER = "member";

    private final String name;
    private User user;
    private String role;
    private String groupNickName;
    /**
     * Starts true, so a newly created member counts as in the group until setInGroup(false) is
     * called.
     */
    private boolean inGroup = true;
    private boolean banSpeak;

    public GroupUser(String name, User user, String role) {
        this.name = name;
        this.user = user;
        this.role = role;
    }

    public String getName() {
        return name;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getGroupNickName() {
        return groupNickName;
    }

    public void setGroupNickName(String groupNickName) {
        this.groupNickName = groupNickName;
    }

    public boolean isInGroup() {
        return inGroup;
    }

    public void setInGroup(boolean inGroup) {
        this.inGroup = inGroup;
    }

    public boolean isBanSpeak() {
        return banSpeak;
    }

    public void setBanSpeak(boolean banSpeak) {
        this.banSpeak = banSpeak;
    }

    public boolean isOwnerOrManager() {
        // The constants come first in equals, so a null role gives false instead of throwing. Any
        // other role, including unknown strings, counts as ordinary.
        return ROLE_OWNER.equals(role) || ROLE_ADMIN.equals(role);
    }
}
