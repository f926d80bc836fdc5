/*
 * Data holder for one role: an id, a name, six permission flags and a send-limit text, all exposed
 * read-only.
 */
package ak.im.module;

/**
 * 企业中给用户分配的角色及其权限
 */
public class Role {
    private String id;
    private String name;
    /**
     * Any permission flag absent from the source data stays false.
     */
    private boolean allow_create_group;
    private boolean allow_group_send;
    private boolean share_invitation_code;
    private boolean allow_delete_message;
    private boolean allow_remote_destroy;
    private boolean allow_close_receipt;
    private String role_send_message_limit;   // 发言长度/行数限制（JSON），空为不限制

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isAllow_create_group() {
        return allow_create_group;
    }

    public boolean isAllow_group_send() {
        return allow_group_send;
    }

    public boolean isShare_invitation_code() {
        return share_invitation_code;
    }

    public boolean isAllow_delete_message() {
        return allow_delete_message;
    }

    public boolean isAllow_remote_destroy() {
        return allow_remote_destroy;
    }

    public boolean isAllow_close_receipt() {
        return allow_close_receipt;
    }

    public String getRole_send_message_limit() {
        return role_send_message_limit;
    }

    @Override
    public String toString() {
        // Prints only id and name; the permission flags and the send limit are left out of logs.
        return "Role{id='" + id + "', name='" + name + "'}";
    }
}
