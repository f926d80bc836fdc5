package ak.im.sdk.manager;

import android.content.ContentValues;
import android.text.TextUtils;

import com.asim.protobuf.Akeychat;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.jivesoftware.smack.packet.IQ;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ak.db.DatabaseHelper;
import ak.im.module.Role;
import ak.im.utils.Log;
import iq.ManagerIQ;

/**
 * The enterprise roles (permissions of the users who have them), by id; kept in the table "roles"
 * and fetched from the server when a role is not known yet.
 */
public class RoleManager {
    private static final String TAG = "RoleManager";
    private static final Gson gson = new Gson();
    private static final RoleManager instance = new RoleManager();

    public static RoleManager getInstance() {
        return instance;
    }

    private final Map<String, Role> roles = new ConcurrentHashMap<>();

    private RoleManager() {
    }

    private static DatabaseHelper db() {
        return DatabaseHelper.getDataBaseHelper();
    }

    public void initLocalRoles() {
        roles.clear();
        if (db() == null) {
            return;
        }
        for (Role r : db().queryForList((c, i) -> gson.fromJson(c.getString(0), Role.class), "SELECT info FROM roles", null)) {
            roles.put(r.getId(), r);
        }
        Log.i(TAG, "local roles:" + roles.size());
    }

    /** A known role, or null. */
    public Role getRoleById(String id) {
        return id == null ? null : roles.get(id);
    }

    /** A known role, else the server's (then kept); null when neither has it. */
    public Role getRoleByIdFromDam(String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        Role role = roles.get(id);
        if (role != null) {
            return role;
        }
        try {
            Akeychat.RoleInfoResponse response = Akeychat.RoleInfoResponse.parseFrom(ManagerIQ.query("role.get",
                    IQ.Type.get, Akeychat.RoleInfoRequest.newBuilder().setId(id).build()));
            if (response.getResult().getReturnCode() != 0 || !response.hasRole()) {
                return null;
            }
            role = toRole(response.getRole());
            roles.put(id, role);
            if (db() != null) {
                ContentValues values = new ContentValues();
                values.put("id", id);
                values.put("info", gson.toJson(role));
                db().insert("roles", values);
            }
            return role;
        } catch (Exception e) {
            Log.w(TAG, "role " + id + " not fetched:" + e.getMessage());
            return null;
        }
    }

    /** The signed-in user's role, or null when it has none or it is unknown. */
    public Role getUserMeRole() {
        return getRoleByIdFromDam(UserManager.getInstance().getUserMe().getUser_role_id());
    }

    /**
     * The number of group messages a month my role allows ("" when it sets none). It applies to
     * messages that carry text (originTextLen or originTextRow above 0).
     */
    public String judgeSpeakLimitByRole(int originTextLen, int originTextRow) {
        Role role = getUserMeRole();
        if (role == null || TextUtils.isEmpty(role.getRole_send_message_limit())) {
            return "";
        }
        return originTextLen > 0 || originTextRow > 0 ? role.getRole_send_message_limit() : "";
    }

    private static Role toRole(Akeychat.RoleInfo info) {
        JsonObject json = new JsonObject();
        json.addProperty("id", info.getId());
        json.addProperty("name", info.getName());
        json.addProperty("allow_create_group", info.getAllowCreateGroup());
        json.addProperty("allow_group_send", info.getAllowGroupSend());
        json.addProperty("share_invitation_code", info.getShareInvitationCode());
        json.addProperty("allow_delete_message", info.getAllowDeleteMessage());
        json.addProperty("allow_remote_destroy", info.getAllowRemoteDestroy());
        json.addProperty("allow_close_receipt", info.getAllowCloseReceipt());
        json.addProperty("role_send_message_limit", info.getRoleSendMessageLimit());
        return gson.fromJson(json, Role.class);
    }
}
