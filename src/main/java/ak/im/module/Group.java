/*
 * Holds one group's settings and its member list, kept in a concurrent map keyed by bare user
 * name. Every lookup that takes a name or JID first cuts it at the first @ through toUserName, so
 * "u1" and "u1@host/res" reach the same member, and owner is normalized the same way when set.
 * Role checks combine the owner field with each member's GroupUser role. Mute and membership
 * checks read the member's flags and return false for unknown users.
 */
package ak.im.module;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 群（MUC 房间）。name 为房间 JID，simpleName 为 JID 的 local 部分；
 * 成员按用户名保存，接受用户名或 JID 的方法都只取 "@" 之前的部分比较
 */
public class Group {
    private String name;
    private String simpleName;
    private String nickName;
    private String akeyId;
    private String avatarUrl;
    private long mVersionCode;
    private long stick;
    private String owner;                   // 群主用户名
    private boolean forbiddenBlackBoard;    // 只有群主/管理员可以发群公告
    private boolean onlyOwnerVoice;         // 全员禁言，只有群主/管理员可以发言
    private int speakFrenquency;            // 发言频率限制：0 不限，1 每月限制次数（见 AccountManager.CheckGroupSpeakBeans）
    private boolean joined;
    private boolean publicOfSign;           // 签到记录对全体成员公开
    private JSONArray mAttentionList = new JSONArray();   // 被关注者（只看他们的消息）的用户名
    /**
     * The key is the bare user name. The concurrent map lets member updates and reads run on
     * different threads without a lock.
     */
    private final Map<String, GroupUser> members = new ConcurrentHashMap<>();

    private static String toUserName(String nameOrJid) {
        if (nameOrJid == null) {
            return null;
        }
        int at = nameOrJid.indexOf('@');
        return at >= 0 ? nameOrJid.substring(0, at) : nameOrJid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSimpleName() {
        return simpleName;
    }

    public void setSimpleName(String simpleName) {
        this.simpleName = simpleName;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getAkeyId() {
        return akeyId;
    }

    public void setAkeyId(String akeyId) {
        this.akeyId = akeyId;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public long getmVersionCode() {
        return mVersionCode;
    }

    public void setmVersionCode(long mVersionCode) {
        this.mVersionCode = mVersionCode;
    }

    public long getStick() {
        return stick;
    }

    public void setStick(long stick) {
        this.stick = stick;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        // Normalizing here lets isOwner compare against a bare user name with equals; a null owner
        // stays null, and then no name matches.
        this.owner = toUserName(owner);
    }

    public boolean isOwner(String nameOrJid) {
        String n = toUserName(nameOrJid);
        return n != null && n.equals(owner);
    }

    public boolean isOwnerOrManager(String nameOrJid) {
        // The owner field is checked first, so the owner counts even when absent from members or
        // stored there with role member.
        if (isOwner(nameOrJid)) {
            return true;
        }
        GroupUser member = getMemberByName(nameOrJid);
        return member != null && member.isOwnerOrManager();
    }

    public boolean isForbiddenBlackBoard() {
        return forbiddenBlackBoard;
    }

    public void setForbiddenBlackBoard(boolean forbiddenBlackBoard) {
        this.forbiddenBlackBoard = forbiddenBlackBoard;
    }

    /**
     * Unknown users count as not muted.
     */
    public boolean isMemberBanSpeak(String nameOrJid) {
        GroupUser member = getMemberByName(nameOrJid);
        return member != null && member.isBanSpeak();
    }

    public boolean isOnlyOwnerVoice() {
        return onlyOwnerVoice;
    }

    public void setOnlyOwnerVoice(boolean onlyOwnerVoice) {
        this.onlyOwnerVoice = onlyOwnerVoice;
    }

    public int getSpeakFrenquency() {
        return speakFrenquency;
    }

    public void setSpeakFrenquency(int speakFrenquency) {
        this.speakFrenquency = speakFrenquency;
    }

    public boolean isJoined() {
        return joined;
    }

    public void setJoined(boolean joined) {
        this.joined = joined;
    }

    public boolean isPublicOfSign() {
        return publicOfSign;
    }

    public void setPublicOfSign(boolean publicOfSign) {
        this.publicOfSign = publicOfSign;
    }

    public JSONArray getmAttentionList() {
        return mAttentionList;
    }

    public void setmAttentionList(JSONArray attentionList) {
        // A null list is replaced with an empty one; together with the field initializer this
        // means getmAttentionList never returns null.
        this.mAttentionList = attentionList == null ? new JSONArray() : attentionList;
    }

    public void addMember(GroupUser member) {
        // Callers must pass a member whose name is already the bare user name, because the key is
        // used as given while lookups strip everything from @ on.
        members.put(member.getName(), member);
    }

    public void removeMember(String nameOrJid) {
        String n = toUserName(nameOrJid);
        // Null is skipped because ConcurrentHashMap throws on a null key.
        if (n != null) {
            members.remove(n);
        }
    }

    public GroupUser getMemberByName(String nameOrJid) {
        String n = toUserName(nameOrJid);
        // Null and empty names return null before the map is touched, since the map would throw on
        // a null key.
        return TextUtils.isEmpty(n) ? null : members.get(n);
    }

    public GroupUser getMemberByJID(String jid) {
        // Same lookup as by name, since both strip a JID down to the user name.
        return getMemberByName(jid);
    }

    public Set<String> getMemberNamesSet() {
        // Live key view of the member map, not a snapshot.
        return members.keySet();
    }

    public boolean isMemberInGroup(String nameOrJid) {
        GroupUser member = getMemberByName(nameOrJid);
        // A member can stay in the map while marked as out of the group, so this checks the
        // inGroup flag rather than mere presence.
        return member != null && member.isInGroup();
    }

    @Override
    public String toString() {
        return "Group{name='" + name + "', nickName='" + nickName + "', owner='" + owner + "', members=" + members.size() + '}';
    }
}
