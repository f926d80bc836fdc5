/*
 * Keeps the signed-in user's groups in a concurrent map keyed by simple name, mirrored in the
 * group_info table, with two side maps for the hide-member flag and the end-to-end secret that
 * fromInfo fills and save writes out with each row. initGroupLocal rebuilds all three from the
 * table and needs initDbHelper first, else it leaves them empty. Group data comes from the server
 * through ManagerIQ queries: syncGroupsListInfo replaces the whole set, while
 * updateGroupMembersInfoInDB and createGroupWithRx add or refresh one group, each passing through
 * fromInfo then save. Room entry, incoming room messages, version notices and votes also go
 * through here.
 */
package ak.im.sdk.manager;

import android.content.ContentValues;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;
import com.google.gson.Gson;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ak.application.AKApplication;
import ak.db.DatabaseHelper;
import ak.im.module.AKStrException;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.User;
import ak.im.utils.EventBusHelper;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;
import app.chat.handler.MucRoomRemoteDestroyHandler;
import g.GroupUpdateEvent;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import event.MessageRefreshEvent;
import iq.ManagerIQ;

/**
 * The groups (multi-user chats) the signed-in user belongs to, by simple name, kept in memory and
 * in the table "group_info"; their list and details come from the server.
 */
public class GroupManager {
    private static final String TAG = "GroupManager";
    /**
     * One shared Gson writes each Group as JSON into the info column and reads it back in
     * initGroupLocal, so Group's fields are the stored format.
     */
    private static final Gson gson = new Gson();
    private static final GroupManager instance = new GroupManager();

    public static GroupManager getInstance() {
        return instance;
    }

    /**
     * Null until initDbHelper; while it is null every read and write of group_info is skipped, so
     * groups then live only in memory.
     */
    private DatabaseHelper dbHelper;
    /**
     * Keyed by simple name (the JID's local part), not the full JID; getGroupByName converts a JID
     * before looking up.
     */
    private final Map<String, Group> groups = new ConcurrentHashMap<>();
    /** Groups whose members may not see each other. */
    private final Set<String> hiddenMemberGroups = ConcurrentHashMap.newKeySet();
    /** The end-to-end secret of each group, from the server. */
    private final Map<String, byte[]> secrets = new ConcurrentHashMap<>();

    private GroupManager() {
    }

    public void initDbHelper(DatabaseHelper helper) {
        dbHelper = helper;
    }

    public void initGroupLocal() {
        // All three maps are cleared before reading, so a call without a helper leaves no groups;
        // the row mapper fills hiddenMemberGroups and secrets as a side effect while each row's
        // info JSON becomes a Group.
        groups.clear();
        hiddenMemberGroups.clear();
        secrets.clear();
        if (dbHelper == null) {
            return;
        }
        // Columns are read by position: 0 is the info JSON, 1 is hide_member with 1 meaning
        // hidden, 2 is e2e_secret which may be NULL; the SELECT order must match.
        for (Group g : dbHelper.queryForList((c, i) -> {
            Group g1 = gson.fromJson(c.getString(0), Group.class);
            if (c.getInt(1) == 1) {
                hiddenMemberGroups.add(g1.getSimpleName());
            }
            // A NULL secret leaves no entry, so getGroupSecret then returns null for that group.
            if (!c.isNull(2)) {
                secrets.put(g1.getSimpleName(), c.getBlob(2));
            }
            return g1;
        }, "SELECT info, hide_member, e2e_secret FROM group_info", null)) {
            groups.put(g.getSimpleName(), g);
        }
        Log.i(TAG, "local groups:" + groups.size());
    }

    public Group getGroupBySimpleName(String simpleName) {
        // The null check is needed because ConcurrentHashMap.get throws on a null key.
        return simpleName == null ? null : groups.get(simpleName);
    }

    /** One vote of a group I am in, with its results as far as I may see them; blocking. */
    public Akeychat.MucVoteGetResponse queryVote(long voteId) throws Exception {
        // Nothing is caught here, so any exception from the query or the parse reaches the caller.
        return Akeychat.MucVoteGetResponse.parseFrom(ManagerIQ.query("mucvote.get", IQ.Type.get,
                Akeychat.MucVoteGetRequest.newBuilder().setMucVoteId(voteId).build()));
    }

    /** The votes of a group I am in; blocking. */
    public java.util.List<Akeychat.MucVoteInfo> queryVotes(String simpleName) throws Exception {
        Akeychat.MucVoteListResponse response = Akeychat.MucVoteListResponse.parseFrom(ManagerIQ.query("mucvote.list",
                IQ.Type.get, Akeychat.MucVoteListRequest.newBuilder().setMucroomname(simpleName).build()));
        return response.getVotesList();
    }

    /** My ballot in a vote: the chosen options' indexes; blocking. */
    public Akeychat.OpBaseResult vote(long voteId, java.util.List<Integer> optionIndexes) throws Exception {
        // Sent as a set query with every chosen index; the result code is returned unchecked, so
        // the caller must read it.
        return Akeychat.OpBaseResult.parseFrom(ManagerIQ.query("mucvote.vote", IQ.Type.set,
                Akeychat.MucVoteRequest.newBuilder().setMucVoteId(voteId).addAllOptionIndex(optionIndexes).build()));
    }

    /** A group by its JID. */
    Group getGroupByName(String jid) {
        // Converts the JID to its local part first, since the map is keyed by simple name.
        return getGroupBySimpleName(getSimpleNameByGroupname(jid));
    }

    /** The group's end-to-end secret, or null before the server gave one. */
    byte[] getGroupSecret(String simpleName) {
        // Null returns null because ConcurrentHashMap rejects null keys.
        return simpleName == null ? null : secrets.get(simpleName);
    }

    /** The local part of a group JID. */
    public String getSimpleNameByGroupname(String jid) {
        return StringUtils.getUserNameByJid(jid);
    }

    /** Whether I am in the group (JID or simple name). */
    public boolean isGroupExist(String nameOrJid) {
        // The null check comes first because ConcurrentHashMap.containsKey throws on a null key.
        return nameOrJid != null && groups.containsKey(getSimpleNameByGroupname(nameOrJid));
    }

    /** The group hides its members from each other, and I do not manage it. */
    public boolean isLimitedByMemberHideProperty(String simpleName) {
        Group g = getGroupBySimpleName(simpleName);
        // True only when all three hold: the group is known, its hide flag is set, and the
        // signed-in user is neither owner nor manager; an unknown group gives false.
        return g != null && hiddenMemberGroups.contains(simpleName)
                && !g.isOwnerOrManager(AccountManager.getInstance().getUsername());
    }

    /** Whether the user may recall messages for everybody in the group. */
    public boolean isAllowRemoteDestroy(String with, String username) {
        // An unknown group gives false whatever the role; otherwise being owner or manager
        // suffices, and failing that the signed-in user's role must allow remote destroy, not the
        // role of username.
        Group g = getGroupByName(with);
        if (g == null) {
            return false;
        }
        ak.im.module.Role role = RoleManager.getInstance().getUserMeRole();
        return g.isOwnerOrManager(username) || (role != null && role.isAllow_remote_destroy());
    }

    /** Fetches the group's details and members and stores them. */
    public void updateGroupMembersInfoInDB(Group group) {
        try {
            // Blocking query; only return code 0 replaces the group, any other code just logs the
            // server's description and leaves the stored group unchanged.
            Akeychat.GroupInfoResponse response = Akeychat.GroupInfoResponse.parseFrom(ManagerIQ.query("group.info",
                    IQ.Type.get, Akeychat.GroupInfoRequest.newBuilder().setSimpleName(group.getSimpleName()).build()));
            if (response.getResult().getReturnCode() == 0) {
                Group fresh = fromInfo(response.getGroup());
                // fromInfo builds a new Group, so the local stick time is copied from the old
                // object before it replaces it.
                fresh.setStick(group.getStick());
                groups.put(fresh.getSimpleName(), fresh);
                save(fresh);
            } else {
                Log.w(TAG, "group info refused:" + response.getResult().getDescription());
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, so a caller cannot tell whether the refresh
            // happened.
            Log.w(TAG, "group info failed:" + e.getMessage());
        }
    }

    /** Replaces the groups with the server's list (of version listVersion); throws when it cannot. */
    public void syncGroupsListInfo(long listVersion) {
        try {
            // The list query carries no payload; listVersion is only used in the log line.
            Akeychat.GroupListResponse response = Akeychat.GroupListResponse.parseFrom(
                    ManagerIQ.query("group.list", IQ.Type.get, null));
            if (response.getResult().getReturnCode() != 0) {
                throw new IllegalStateException(response.getResult().getDescription());
            }
            // The new set is built aside and swapped in only after every entry is converted, so a
            // failure mid-list leaves the old groups in the map.
            Map<String, Group> fresh = new ConcurrentHashMap<>();
            List<Group> changed = new ArrayList<>();
            for (Akeychat.GroupInfo info : response.getGroupsList()) {
                Group g = fromInfo(info);
                Group old = groups.get(g.getSimpleName());
                // Groups already known keep their stick time and are announced with
                // GroupUpdateEvent after the swap; newly seen groups are stored but not announced.
                if (old != null) {
                    g.setStick(old.getStick());
                    changed.add(g);
                }
                fresh.put(g.getSimpleName(), g);
            }
            // Groups absent from the server's list disappear here.
            groups.clear();
            groups.putAll(fresh);
            if (dbHelper != null) {
                // The table is wiped and rewritten from the fresh set, so rows of groups that were
                // left are dropped too.
                dbHelper.deleteAllDataInTable("group_info");
                for (Group g : fresh.values()) {
                    save(g);
                }
            }
            Log.i(TAG, "groups synced, version " + listVersion + ":" + groups.size());
            // Events go out only after the map and table hold the new data.
            for (Group g : changed) {
                EventBusHelper.sendEvent(new GroupUpdateEvent(g));
            }
        } catch (RuntimeException e) {
            // Unchecked exceptions, including the IllegalStateException for a nonzero return code,
            // pass unchanged; checked ones are wrapped, so callers only ever see unchecked
            // exceptions.
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("group list failed: " + e.getMessage(), e);
        }
    }

    /** The multi-user chat of the group JID on the current connection, or null without one. */
    public MultiUserChat getMUC(String groupName) {
        // Without a connection, or when groupName is not a valid bare entity JID, this returns
        // null, so callers must check.
        XMPPConnection connection = XMPPConnectionManager.Companion.getInstance().getConnection();
        if (connection == null) {
            return null;
        }
        try {
            return MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(JidCreate.entityBareFrom(groupName));
        } catch (Exception e) {
            Log.w(TAG, "bad group jid " + groupName);
            return null;
        }
    }

    /** Enters the room of each group not yet entered on the current connection, as my user name, without MUC history. */
    public void joinGroups() {
        // Rooms are looked up by the group's full JID; a failure on one room is logged and the
        // loop goes on with the rest.
        for (Group g : groups.values()) {
            MultiUserChat muc = getMUC(g.getName());
            try {
                if (muc != null && !muc.isJoined()) {
                    // The room nickname is the signed-in user's name, and requestNoHistory asks
                    // the server not to replay earlier room messages on entry.
                    muc.join(muc.getEnterConfigurationBuilder(Resourcepart.from(AccountManager.getInstance().getUsername()))
                            .requestNoHistory().build());
                }
            } catch (Exception e) {
                Log.w(TAG, "join " + g.getName() + " failed:" + e.getMessage());
            }
        }
    }

    /** Creates at the server a group of me and the users (JIDs); it is stored and its room entered. */
    public Observable<Group> createGroupWithRx(List<String> userJids) {
        // Runs only on subscription, on whatever scheduler the caller picks; a nonzero return code
        // becomes an AKStrException carrying the server's description as onError.
        return Observable.fromCallable(() -> {
            Akeychat.GroupInfoResponse response = Akeychat.GroupInfoResponse.parseFrom(ManagerIQ.query("group.create",
                    IQ.Type.set, Akeychat.GroupCreateRequest.newBuilder().addAllMembers(userJids).build()));
            if (response.getResult().getReturnCode() != 0) {
                throw new AKStrException(response.getResult().getDescription());
            }
            Group g = fromInfo(response.getGroup());
            groups.put(g.getSimpleName(), g);
            save(g);
            // joinGroups walks every group, so any other room not yet entered is entered as well.
            joinGroups();
            return g;
        });
    }

    /**
     * A message from a room: parsed, stored once and announced to the chat and the session list; the owner's
     * clear of the group's messages (AkeyChatUtils.destroyGroupAllMsgs) hides them here too.
     */
    public void handleGroupMessage(Message packet) {
        // Remote-destroy notices go to the DB handler with the body and the time property and skip
        // the normal message path entirely.
        if ("muc_room_remote_destroy".equals(MessageManager.getStringProperty(packet, "message.prop.sys.msgtype"))) {
            MessageManager.getInstance().addDBHandler(new MucRoomRemoteDestroyHandler(packet.getBody(),
                    MessageManager.getStringProperty(packet, "message.prop.time")));
            return;
        }
        MessageManager.getInstance().executeHandler(() -> {
            ChatMessage message = MessageManager.parseGroupChatMessage(packet, false);
            // A message without a unique id, or whose id is already stored, is dropped; this is
            // what keeps a redelivered message stored once.
            if (message.getUniqueId() == null || MessageManager.getInstance().getOneMessageByUniqueId(message.getUniqueId()) != null) {
                return;
            }
            // Only incoming messages are marked unread; outgoing copies echoed by the room keep
            // their parsed status.
            if ("recv_message".equals(message.getDir())) {
                message.setReadStatus("unread");
            }
            MessageManager.getInstance().saveIMMessage(message);
            MessageManager.pullChatMessageIfNecessary(message, message.getChatType());
            // No notification while this chat is the one open, compared by the message's with
            // field.
            if (!TextUtils.equals(message.getWith(), AKApplication.getsCurrentChatUser())) {
                NotifyManager.getInstance().dispatchIMGroupMessageNotify(getGroupByName(message.getWith()),
                        UserManager.getInstance().getUserInfoByName(message.getFrom()), true, true);
            }
            EventBusHelper.sendEvent(new MessageRefreshEvent(message, true, false));
        });
    }

    /**
     * The server's notice that a group changed, {@code <akeychat xmlns="akeychat:presence:group.version">
     * BASE64(GroupVersionPresence)</akeychat>}: the group's info and the list are synced when newer.
     */
    public void handleVersionPresence(Presence presence) {
        // Only an element parsed as a StandardExtensionElement is read; any other type, or no
        // element, is ignored.
        ExtensionElement element = presence.getExtension("akeychat", "akeychat:presence:group.version");
        if (!(element instanceof StandardExtensionElement)) {
            return;
        }
        try {
            // The text is trimmed before Base64 decoding; decode or protobuf errors are only
            // logged.
            Akeychat.GroupVersionPresence notice = Akeychat.GroupVersionPresence.parseFrom(
                    android.util.Base64.decode(((StandardExtensionElement) element).getText().trim(), android.util.Base64.DEFAULT));
            // Both versions go to MessageManager as a pair for this group, the group's version
            // first and the list version second.
            MessageManager.addHandlerIntoGroup(notice.getSimpleName(), new long[]{notice.getVersionCode(), notice.getListVersion()});
        } catch (Exception e) {
            Log.w(TAG, "bad group version notice:" + e.getMessage());
        }
    }

    /** Sticks (or, with 0, unsticks) the group's chat; stored off the calling thread. */
    public void stickGroupSessionAsync(String with, long stickTime) {
        Group g = getGroupByName(with);
        if (g == null) {
            return;
        }
        // The in-memory group changes at once, so readers see the new stick time before the row is
        // written on the IO scheduler; an unknown group is ignored.
        g.setStick(stickTime);
        Observable.fromCallable(() -> {
            save(g);
            return true;
        }).subscribeOn(Schedulers.io()).subscribe(ok -> { }, e -> Log.w(TAG, "stick failed:" + e.getMessage()));
    }

    /** Changes group settings at the server: "success", else the server's reason (or "failed"). */
    public Observable<String> updateGroupInfoToServerWithRx(Group group, String[] keys, String[] values) {
        return Observable.fromCallable(() -> {
            // Keys and values are paired by index, so values must be at least as long as keys.
            Akeychat.GroupInfoSetRequest.Builder request = Akeychat.GroupInfoSetRequest.newBuilder()
                    .setSimpleName(group.getSimpleName());
            for (int i = 0; i < keys.length; i++) {
                request.addKeys(keys[i]).addValues(values[i]);
            }
            Akeychat.OpBaseResult result = Akeychat.OpBaseResult.parseFrom(
                    ManagerIQ.query("group.info.set", IQ.Type.set, request.build()));
            if (result.getReturnCode() != 0) {
                // A refusal is returned as a value, not an error, so subscribers must compare the
                // result with "success".
                return TextUtils.isEmpty(result.getDescription()) ? "failed" : result.getDescription();
            }
            // Of all keys sent, only group_speak_frequency is applied to the local object; other
            // settings keep their old local values until refreshed from the server.
            for (int i = 0; i < keys.length; i++) {
                if ("group_speak_frequency".equals(keys[i])) {
                    group.setSpeakFrenquency(Integer.parseInt(values[i]));
                }
            }
            save(group);
            return "success";
        });
    }

    /**
     * Maps one server GroupInfo to a new Group marked joined, derives its JID from the simple name
     * and resolves each member's User by username; as a side effect it updates the secret and
     * hidden-member maps for that group.
     */
    private Group fromInfo(Akeychat.GroupInfo info) {
        Group g = new Group();
        g.setSimpleName(info.getSimpleName());
        g.setName(StringUtils.getGroupNameBySimpleName(info.getSimpleName()));
        g.setNickName(info.getNickname());
        g.setAkeyId(info.getAkeyId());
        g.setAvatarUrl(info.getAvatar());
        g.setmVersionCode(info.getVersionCode());
        g.setOwner(info.getOwner());
        g.setForbiddenBlackBoard(info.getForbiddenBlackBoard());
        g.setOnlyOwnerVoice(info.getOnlyOwnerVoice());
        g.setSpeakFrenquency(info.getSpeakFrequency());
        g.setPublicOfSign(info.getPublicOfSign());
        g.setJoined(true);
        JSONArray attention = new JSONArray();
        attention.addAll(info.getAttentionList());
        g.setmAttentionList(attention);
        for (Akeychat.GroupMemberInfo m : info.getMembersList()) {
            User u = UserManager.getInstance().getUserInfoByName(m.getUsername());
            GroupUser member = new GroupUser(m.getUsername(), u, m.getRole());
            member.setGroupNickName(m.getGroupNickname());
            member.setBanSpeak(m.getBanSpeak());
            g.addMember(member);
        }
        // An empty secret leaves any earlier secret in place, whereas the hide flag is set or
        // removed on every call.
        if (!info.getE2ESecret().isEmpty()) {
            secrets.put(info.getSimpleName(), info.getE2ESecret().toByteArray());
        }
        if (info.getHideMember()) {
            hiddenMemberGroups.add(info.getSimpleName());
        } else {
            hiddenMemberGroups.remove(info.getSimpleName());
        }
        return g;
    }

    /**
     * One row per group: update by name first, and insert only when no row matched.
     */
    private void save(Group g) {
        if (dbHelper == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("simple_name", g.getSimpleName());
        values.put("info", gson.toJson(g));
        values.put("stick_time", g.getStick());
        // hide_member and e2e_secret come from the side maps, so they reflect the last fromInfo or
        // table load; a missing secret is written as NULL.
        values.put("hide_member", hiddenMemberGroups.contains(g.getSimpleName()) ? 1 : 0);
        values.put("e2e_secret", secrets.get(g.getSimpleName()));
        // update returns the number of rows changed; name is added only for the insert because on
        // update it is the match key.
        if (dbHelper.update("group_info", values, "name=?", new String[]{g.getName()}) == 0) {
            values.put("name", g.getName());
            dbHelper.insert("group_info", values);
        }
    }
}
