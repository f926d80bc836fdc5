/*
 * Keeps the signed-in user, the friends and the strangers in two concurrent maps and persists them
 * as Gson JSON rows of the table "contacters", one row per JID. The relation column holds "me",
 * "friend" or "stranger". initDbhelper must come first, because every storage call quietly does
 * nothing without a helper; initLocalFriends and initLocalStrangers then fill the maps from the
 * table. addPresenceListener ties the maps to the XMPP roster, where entries become friends (moved
 * over from the strangers when known) and presences fill the online resources per bare JID. Server
 * queries go through ManagerIQ with protobuf requests, and fromInfo and toInfo convert between the
 * protobuf user and User.
 */
package ak.im.sdk.manager;

import android.content.ContentValues;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ak.db.DatabaseHelper;
import ak.im.utils.EventBusHelper;
import ak.im.R;
import ak.im.module.AddressBookInfo;
import ak.im.module.Group;
import ak.im.module.Server;
import ak.im.module.User;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.EventBusHelper;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;
import app.AppContextProvider;
import event.PhoneNumberChangedEvent;
import event.RoleChangedEvent;
import event.SwitchOptionEvent;
import event.UserUpdateEvent;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import iq.ManagerIQ;
import event.UserDeleteEvent;
import event.UserUpdateEvent;
import events.AddUserEvent;
import events.FriendSyncFinishEvent;
import event.ChangeFeedbackMasterEvent;
import listener.UserSelectListener;
import model.DepartmentInfo;

/**
 * The signed-in user, the friends (the server's directory, from the roster) and the strangers met
 * in chats, kept in memory and in the table "contacters"; user queries to the server.
 */
public class UserManager {
    private static final String TAG = "UserManager";
    /**
     * Together with FEEDBACK_SERVICE this forms the feedback JID "operator@customerservice."
     * followed by the XMPP domain.
     */
    private static final String FEEDBACK_USER = "operator";
    private static final String FEEDBACK_SERVICE = "customerservice.";
    private static final Gson gson = new Gson();
    /** My settings kept at the server; at index i the privacy option i + 1 (SwitchOptionEvent), but the sound at 2 (option 3 is the shown phone). */
    private static final String[] MY_PROPERTIES = {"sendRecvReadReceipts", "sendDestroyReceipts", "pushsoundswitch",
            "showReceiptsLabel", "akeyidsearch", "phonesearch"};

    private static final UserManager instance = new UserManager();

    public static UserManager getInstance() {
        return instance;
    }

    private DatabaseHelper dbHelper;
    /**
     * Volatile because it is read and replaced from several threads; getUserMe reads it once into
     * a local before checking it.
     */
    private volatile User userMe;
    /** Friends by JID. */
    private final Map<String, User> mFriendsMap = new ConcurrentHashMap<>();
    /** Users met in chats who are not friends, by JID. */
    private final Map<String, User> strangers = new ConcurrentHashMap<>();
    /** Available resources of each online user, by bare JID. */
    private final Map<String, List<String>> availableResources = new ConcurrentHashMap<>();
    /**
     * Plain lists that callers get and change directly through the getters; nothing here
     * synchronizes them.
     */
    private final ArrayList<Object> selectedUserList = new ArrayList<>();
    private final ArrayList<UserSelectListener> userSelectListeners = new ArrayList<>();

    private UserManager() {
    }

    // ---- JIDs ----

    public static Jid getJid(String jid) {
        // The checked stringprep exception is rethrown unchecked, so callers with a bad name get
        // an IllegalArgumentException.
        try {
            return JidCreate.from(StringUtils.getJidByName(jid));
        } catch (XmppStringprepException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String getJidByName(String name) {
        return StringUtils.getJidByName(name);
    }

    /** The JID of the feedback (customer-service) chat of a user: "operator" is the service desk. */
    public static String getFeedBackWithByJid(String nameOrJid) {
        // A full JID (anything containing "@") and null are returned unchanged; only a bare user
        // name gets the service domain.
        if (nameOrJid == null || nameOrJid.contains("@")) {
            return nameOrJid;
        }
        Server server = AccountManager.getInstance().getServer();
        // Without a server the domain part is empty, which leaves the JID ending in
        // "customerservice.".
        return nameOrJid + "@" + FEEDBACK_SERVICE + (server == null ? "" : server.getXmppDomain());
    }

    public static BareJid getDomainJid(String domain) {
        try {
            return JidCreate.domainBareFrom(domain);
        } catch (XmppStringprepException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static BareJid getEntityJid(String jid) {
        try {
            return JidCreate.entityBareFrom(jid);
        } catch (XmppStringprepException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The server the IQs of the signed-in user go to. */
    public static Jid getIQFromTo() {
        Server server = AccountManager.getInstance().getServer();
        return getDomainJid(server == null ? "" : server.getXmppDomain());
    }

    public static String getStrJid(Jid jid) {
        // The resource is dropped, and null gives "".
        return jid == null ? "" : jid.asBareJid().toString();
    }

    public static String getMyStrJid() {
        return getInstance().getUserMe().getJID();
    }

    // ---- the signed-in user ----

    /** Never null once a user name is known: built from the account until the server's data is in. */
    public User getUserMe() {
        User me = userMe;
        String name = AccountManager.getInstance().getUsername();
        // The cached user is rebuilt when the account's name no longer matches it, for example
        // after a switch of account. It comes from the stored "me" row, or is a fresh user of that
        // name when no row exists.
        if (me == null || !TextUtils.equals(me.getName(), name)) {
            me = getLocalUserMe(name);
            userMe = me;
        }
        return me;
    }

    public void setUserMe(User user) {
        userMe = user;
        // The new user is also stored with relation "me", so getLocalUserMe finds it after a
        // restart.
        saveUser(user, "me");
    }

    /** The signed-in user as stored, or a new one of that name. */
    public User getLocalUserMe(String name) {
        User stored = loadUser(getJidByName(name), "me");
        return stored != null ? stored : newUser(name);
    }

    public Object getCurrentUserMeObject() {
        return userMe;
    }

    /** Refreshes the signed-in user from the server, with my settings kept there (read back at login). */
    public void checkUserMe() {
        // Null (refused, missing or failed, already logged) leaves everything unchanged.
        Akeychat.UserInfo info = queryUserInfoFromServer(AccountManager.getInstance().getUsername());
        if (info != null) {
            User me = fromInfo(info);
            User old = getUserMe();
            // Stick time and security phone are not part of the server's user info, so they are
            // carried over from the old user or they would be lost.
            me.setStick(old.getStick());
            me.setSecurityPhone(old.getSecurityPhone());
            setUserMe(me);
            if (me.isFeedBackMaster() != old.isFeedBackMaster()) {
                // The event carries the old feedback-master flag.
                EventBus.getDefault().post(new ChangeFeedbackMasterEvent(old.isFeedBackMaster()));
            }
            if (!TextUtils.equals(old.getUser_role_id(), me.getUser_role_id())) {
                EventBusHelper.sendEvent(new events.MineRoleChangedEvent());
            }
            EventBusHelper.sendEvent(new events.RefreshMineEvent());
            // This runs after setUserMe so that the comparisons use the user that was replaced.
            applyMyProperties(info.getPropertiesMap(), old, me);
            EventBusHelper.sendEvent(new UserUpdateEvent(me));
        }
    }

    /** The settings stored at the server become the local ones; the screens showing them hear of each. */
    private void applyMyProperties(Map<String, String> properties, User old, User me) {
        for (int i = 0; i < MY_PROPERTIES.length; i++) {
            String value = properties.get(MY_PROPERTIES[i]);
            // Missing keys leave the local switch as it is; a value other than "true" in any case
            // parses as false.
            if (value != null) {
                PrivateInfoManager.Companion.getInstance().setPrivacySwitch(Boolean.parseBoolean(value), MY_PROPERTIES[i]);
                // Index 2 (the push sound) only updates the stored switch; the other indices
                // become options i + 1, so "akeyidsearch" at index 4 is option 5.
                if (i < 6 && i != 2) {
                    EventBusHelper.sendEvent(new SwitchOptionEvent(i + 1, Boolean.parseBoolean(value)));
                }
            }
        }
        String desktop = properties.get("close_push_when_desktop_active");
        if (desktop != null) {
            AccountManager.getInstance().setClosePushWhenDesktopActive(Boolean.parseBoolean(desktop));
        }
        // The shown phone (option 3) and the screenshot punishment (option 7) come from the user
        // info rather than the properties, so they are announced only when they differ from the
        // old user.
        if (old.isShowPhoneNumber() != me.isShowPhoneNumber()) {
            EventBusHelper.sendEvent(new SwitchOptionEvent(3, me.isShowPhoneNumber()));
        }
        if (old.isScreenShotPunish() != me.isScreenShotPunish()) {
            EventBusHelper.sendEvent(new SwitchOptionEvent(7, me.isScreenShotPunish()));
        }
        if (!TextUtils.equals(old.getPhone(), me.getPhone())) {
            EventBusHelper.sendEvent(new PhoneNumberChangedEvent());
        }
        if (!TextUtils.equals(old.getUser_role_id(), me.getUser_role_id())) {
            EventBusHelper.sendEvent(new RoleChangedEvent());
        }
    }

    public boolean isUserMebyJID(String jid) {
        // Only the user-name part of the JID is compared with my name, so any domain or resource
        // is ignored.
        return jid != null && getUserMe().getName() != null && getUserMe().getName().equals(StringUtils.getUserNameByJid(jid));
    }

    public boolean isMeOrAssistant(String jid) {
        return isUserMebyJID(jid) || AkeyChatUtils.isAKeyAssistant(jid);
    }

    /** The user of my own chat (the private cloud). */
    public User getPrivateCloud() {
        // A clone, so renaming it to the cloud's title leaves the signed-in user untouched.
        User cloud = getUserMe().clone();
        cloud.setNickName(AppContextProvider.get().getString(R.string.ak_cloud));
        return cloud;
    }

    // ---- friends and strangers ----

    public void initDbhelper(DatabaseHelper helper) {
        dbHelper = helper;
    }

    public void initLocalFriends() {
        // The map is replaced, not merged, from the "friend" rows; the stored "me" row also
        // becomes the signed-in user when there is one.
        mFriendsMap.clear();
        for (User u : loadUsers("friend")) {
            mFriendsMap.put(u.getJID(), u);
        }
        User me = loadUser(getJidByName(AccountManager.getInstance().getUsername()), "me");
        if (me != null) {
            userMe = me;
        }
        Log.i(TAG, "local friends:" + mFriendsMap.size());
    }

    public void initLocalStrangers() {
        strangers.clear();
        for (User u : loadUsers("stranger")) {
            strangers.put(u.getJID(), u);
        }
    }

    /**
     * Follows the directory (the roster) and the presences of its users: the roster is loaded now,
     * its entries become the friends.
     */
    public void addPresenceListener() {
        // Without a connection no listener is registered and no roster is loaded.
        XMPPConnection connection = XMPPConnectionManager.Companion.getInstance().getConnection();
        if (connection == null) {
            return;
        }
        Roster roster = Roster.getInstanceFor(connection);
        roster.addRosterListener(new org.jivesoftware.smack.roster.RosterListener() {
            @Override
            public void entriesAdded(java.util.Collection<Jid> addresses) {
                // The whole roster is merged, not just the added addresses.
                mergeRoster(roster);
                EventBusHelper.sendEvent(new AddUserEvent());
            }

            @Override
            public void entriesUpdated(java.util.Collection<Jid> addresses) {
                mergeRoster(roster);
                for (Jid jid : addresses) {
                    // Looked up by the JID's string form, the same key mergeEntries uses.
                    EventBusHelper.sendEvent(new UserUpdateEvent(mFriendsMap.get(jid.toString())));
                }
            }

            @Override
            public void entriesDeleted(java.util.Collection<Jid> addresses) {
                for (Jid jid : addresses) {
                    User removed = mFriendsMap.remove(jid.toString());
                    // The row of the removed friend is rewritten with relation "stranger";
                    // saveUser skips a null user.
                    saveUser(removed, "stranger");
                    EventBusHelper.sendEvent(new UserDeleteEvent(removed));
                }
            }

            @Override
            public void presenceChanged(Presence presence) {
                // The resource list of the sender's bare JID is rebuilt from the roster before
                // listeners are told.
                updatePresence(roster, presence.getFrom().asBareJid());
                EventBusHelper.sendEvent(new event.RosterPresenceEvent(presence.getFrom().asBareJid()));
            }
        });
        try {
            // This blocks until the roster is loaded; on failure the error is only logged and
            // FriendSyncFinishEvent is not sent.
            roster.reloadAndWait();
            mergeRoster(roster);
            EventBusHelper.sendEvent(new FriendSyncFinishEvent());
        } catch (Exception e) {
            Log.w(TAG, "roster reload failed:" + e.getMessage());
        }
    }

    private void mergeRoster(Roster roster) {
        // the entries are read before taking this manager's lock: Roster calls its listeners
        // under its own lock, which getEntries also takes
        Set<RosterEntry> entries = roster.getEntries();
        // Merges from the roster listener and from addPresenceListener run one at a time on this
        // manager's lock.
        synchronized (this) {
            mergeEntries(entries);
        }
    }

    private void mergeEntries(Set<RosterEntry> entries) {
        for (RosterEntry entry : entries) {
            String jid = entry.getJid().toString();
            // A friend is kept as it is, a stranger is moved over to the friends, and any other
            // entry becomes a new user of that name. Friends missing from the roster are not
            // removed here.
            User u = mFriendsMap.get(jid);
            if (u == null) {
                u = strangers.remove(jid);
            }
            if (u == null) {
                u = newUser(StringUtils.getUserNameByJid(jid));
            }
            // A non-empty roster name overrides the nickname; every entry is saved as a friend on
            // each merge.
            if (!TextUtils.isEmpty(entry.getName())) {
                u.setNickName(entry.getName());
            }
            mFriendsMap.put(jid, u);
            saveUser(u, "friend");
        }
        Log.i(TAG, "friends from roster:" + mFriendsMap.size());
    }

    private void updatePresence(Roster roster, BareJid jid) {
        List<String> resources = new ArrayList<>();
        for (Presence p : roster.getAvailablePresences(jid)) {
            // Only available presences carrying a resource count, and the list replaces the old
            // one, so a user who went offline gets an empty list.
            if (p.isAvailable() && p.getFrom().getResourceOrNull() != null) {
                resources.add(p.getFrom().getResourceOrNull().toString());
            }
        }
        availableResources.put(jid.toString(), resources);
    }

    /** Where the user is online ("Android", ...), or the text for offline. */
    public String getAvailablePlatform(String jid) {
        // Resources are keyed by bare JID, so a name or JID is normalised first. For example,
        // "android1", "ios2" and "android3" give "Android/iOS", since repeated platforms are added
        // once.
        List<String> resources = availableResources.get(getJidByName(jid));
        if (resources == null || resources.isEmpty()) {
            return AppContextProvider.get().getString(R.string.offline);
        }
        StringBuilder sb = new StringBuilder();
        for (String r : resources) {
            String platform = r.startsWith("android") ? "Android" : r.startsWith("ios") ? "iOS" : "PC";
            if (sb.indexOf(platform) < 0) {
                sb.append(sb.length() == 0 ? "" : "/").append(platform);
            }
        }
        return sb.toString();
    }

    /** Whether the customer-service desk is offered: its user is a contact exactly then. */
    public void processCustomerServiceSwitch() {
        String jid = getFeedBackWithByJid(FEEDBACK_USER);
        // With custom service the desk is added when absent. Without it, the desk is removed only
        // when feedback is also unsupported, and it is otherwise left as it is.
        if (AccountManager.getInstance().isSupportCustomService()) {
            if (!mFriendsMap.containsKey(jid)) {
                addOneUserIntoContacters(loadFeedBackUser());
            }
        } else if (!AccountManager.getInstance().supportFeedback()) {
            mFriendsMap.remove(jid);
        }
    }

    /** Counts the directory users who asked to be added and are not answered yet. */
    public void checkRequestAddFriend() {
        XMPPConnection connection = XMPPConnectionManager.Companion.getInstance().getConnection();
        if (connection == null) {
            return;
        }
        int pending = 0;
        // The pending requests are only counted and logged; nothing is stored or announced.
        for (RosterEntry entry : Roster.getInstanceFor(connection).getEntries()) {
            if (entry.isSubscriptionPending()) {
                pending++;
            }
        }
        Log.i(TAG, "friend requests pending:" + pending);
    }

    public User getUserIncontacters(String jid) {
        // Both a name and a JID work, because the key is normalised to a JID; null gives null.
        return jid == null ? null : mFriendsMap.get(getJidByName(jid));
    }

    public User getContacterByUserName(String name) {
        return getUserIncontacters(getJidByName(name));
    }

    public boolean contactersContainsKey(String key) {
        return key != null && mFriendsMap.containsKey(getJidByName(key));
    }

    public Map<String, User> getmFriendsMap() {
        return mFriendsMap;
    }

    public void addOneUserIntoContacters(User user) {
        // Users without a JID are ignored; the user is added in memory only and not stored.
        if (user != null && user.getJID() != null) {
            mFriendsMap.put(user.getJID(), user);
        }
    }

    /** The user of the feedback (customer-service) chat. */
    public User loadFeedBackUser() {
        User u = newUser(FEEDBACK_USER);
        // The JID is replaced by the feedback form on the service domain, unlike the one newUser
        // derives from the name.
        u.setJID(getFeedBackWithByJid(FEEDBACK_USER));
        u.setNickName(AppContextProvider.get().getString(R.string.feedback_contact_name));
        return u;
    }

    public void removeFeedbackUser() {
        mFriendsMap.remove(getFeedBackWithByJid(FEEDBACK_USER));
    }

    /** A known user (me, friend or stranger), or null. */
    public User getUserInfoByName(String name) {
        return getUserInfoByName(name, false, false);
    }

    /**
     * A user by name or JID: with refresh from the server; otherwise the known one, and with
     * queryIfUnknown the server's when none is known (kept as a stranger). Null when neither has it.
     */
    public User getUserInfoByName(String name, boolean refresh, boolean queryIfUnknown) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        String jid = getJidByName(name);
        // The signed-in user is always answered from getUserMe and never from the maps or the
        // server.
        if (isUserMebyJID(jid)) {
            return getUserMe();
        }
        User known = mFriendsMap.get(jid);
        if (known == null) {
            known = strangers.get(jid);
        }
        // Friends are looked up before strangers. A known user is returned without a query unless
        // refresh is set; an unknown one without refresh or queryIfUnknown gives null.
        if (known != null && !refresh) {
            return known;
        }
        if (known == null && !refresh && !queryIfUnknown) {
            return null;
        }
        User fresh = queryUserFromServer(StringUtils.getUserNameByJid(jid));
        // On server failure the known user (which may be null) is returned unchanged.
        if (fresh == null) {
            return known;
        }
        // A refreshed friend keeps its local stick time and stays a friend; anyone else is kept
        // and stored as a stranger.
        if (mFriendsMap.containsKey(jid)) {
            fresh.setStick(known.getStick());
            mFriendsMap.put(jid, fresh);
            saveUser(fresh, "friend");
        } else {
            strangers.put(jid, fresh);
            saveUser(fresh, "stranger");
        }
        return fresh;
    }

    /** A known user, else the server's; null when it has none. */
    public User getUserInfoByJid(String jid) {
        return getUserInfoByName(jid, false, true);
    }

    public String getUserNameByJid(String jid) {
        return StringUtils.getUserNameByJid(jid);
    }

    /** The name to show for a selected user or group. */
    public String getUserSelectedNickName(Object userOrGroup) {
        if (userOrGroup instanceof User) {
            return ((User) userOrGroup).getDisplayName();
        }
        if (userOrGroup instanceof Group) {
            return ((Group) userOrGroup).getNickName();
        }
        // Other objects fall back to String.valueOf, so null gives "null".
        return String.valueOf(userOrGroup);
    }

    /** The akey id to show (the user name when there is none). */
    public String getShowServerIdWithAkeyIdByUserName(User user) {
        return TextUtils.isEmpty(user.getAkeyId()) ? user.getName() : user.getAkeyId();
    }

    /** Sticks (or, with 0, unsticks) the chat with the friend; stored off the calling thread. */
    public void stickFriendSessionAsync(String jid, long stickTime) {
        User u = getUserIncontacters(jid);
        // Only friends can be stuck; other JIDs are ignored.
        if (u == null) {
            return;
        }
        // The stick time changes in memory at once, while the row is written later on an IO thread
        // and failures are only logged.
        u.setStick(stickTime);
        Observable.fromCallable(() -> {
            saveUser(u, "friend");
            return true;
        }).subscribeOn(Schedulers.io()).subscribe(ok -> { }, e -> Log.w(TAG, "stick failed:" + e.getMessage()));
    }

    // ---- selection (address book in select mode) ----

    public ArrayList<Object> getSelectedUserList() {
        return selectedUserList;
    }

    public ArrayList<UserSelectListener> getUserSelectListeners() {
        return userSelectListeners;
    }

    public boolean isUserSelected(User user) {
        for (Object o : selectedUserList) {
            // Users match by name, not by identity, so a different User object of the same name
            // counts as selected.
            if (o instanceof User && TextUtils.equals(((User) o).getName(), user.getName())) {
                return true;
            }
        }
        return false;
    }

    public void removeSelectedUser(User user) {
        // Iterating over a copy allows removal from the list during the loop, which would
        // otherwise throw ConcurrentModificationException. Listeners are told even when nothing
        // was removed.
        for (Object o : new ArrayList<>(selectedUserList)) {
            if (o instanceof User && TextUtils.equals(((User) o).getName(), user.getName())) {
                selectedUserList.remove(o);
            }
        }
        for (UserSelectListener l : userSelectListeners) {
            l.callback(user, false);
        }
    }

    // ---- server calls ----

    /** Sets my public data of one kind (1 avatar, 16 show phone, 19 screenshot punishment); blocking, null on failure. */
    public Akeychat.UserPublicSetResponse updateUserPublicInfo(User user, int type, Object unused) {
        try {
            // The whole user goes out through toInfo along with the type.
            Akeychat.UserPublicSetResponse response = Akeychat.UserPublicSetResponse.parseFrom(ManagerIQ.query("user.public.set",
                    IQ.Type.set, Akeychat.UserPublicSetRequest.newBuilder().setType(type).setUser(toInfo(user)).build()));
            if (response.getResult().getReturnCode() != 0) {
                Log.w(TAG, "public info refused:" + response.getResult().getDescription());
                return null;
            }
            // On success the new version code is set on the user, and the user is also stored as
            // me when it is the signed-in user.
            user.setVersionCode(response.getVersioncode());
            if (isUserMebyJID(user.getJID())) {
                setUserMe(user);
            }
            return response;
        } catch (Exception e) {
            Log.w(TAG, "public info failed:" + e.getMessage());
            return null;
        }
    }

    /**
     * Sends one of my settings to the server: a privacy switch with its stored value, the desktop
     * push switch with its new value. "success", or JSON whose description says why not.
     */
    public String setMyPropertiesToServer(String key) {
        // For the desktop push key the value sent is the negation of the current local flag, which
        // this method leaves unchanged. For privacy keys the locally stored switch is sent, so it
        // must be set before calling.
        String value = "close_push_when_desktop_active".equals(key)
                ? String.valueOf(!AccountManager.getInstance().isClosePushWhenDesktopActive())
                : String.valueOf(PrivateInfoManager.Companion.getInstance().getPrivacySwitch(key));
        JSONObject failure = new JSONObject();
        try {
            Akeychat.OpBaseResult result = Akeychat.OpBaseResult.parseFrom(ManagerIQ.query("user.property.set", IQ.Type.set,
                    Akeychat.UserPropertySetRequest.newBuilder().setKey(key).setValue(value).build()));
            if (result.getReturnCode() == 0) {
                return "success";
            }
            // A refusal and an exception give the same shape, {"description": ...}.
            failure.put("description", result.getDescription());
        } catch (Exception e) {
            failure.put("description", e.getMessage());
        }
        return failure.toJSONString();
    }

    public Observable<Akeychat.UserStatusType> queryFeedbackUserStatus(String userName) {
        // Nothing is sent until subscription, and no scheduler is set here, so the query runs on
        // the subscribing thread.
        return Observable.fromCallable(() -> {
            Akeychat.UserStatusResponse response = Akeychat.UserStatusResponse.parseFrom(ManagerIQ.query("user.status",
                    IQ.Type.get, Akeychat.UserStatusRequest.newBuilder().setUsername(userName).build()));
            return response.getStatus();
        });
    }

    /** One page of the server's users matching keyword; blocking. */
    public AddressBookInfo queryPublicUser(String keyword, int page, int pageSize, boolean all, Object unused) throws Exception {
        // A null keyword is sent as "". mTotalCount is the server's total of matches, not the size
        // of this page.
        Akeychat.UserSearchResponse response = Akeychat.UserSearchResponse.parseFrom(ManagerIQ.query("user.search", IQ.Type.get,
                Akeychat.UserSearchRequest.newBuilder().setKeyword(keyword == null ? "" : keyword).setPage(page)
                        .setPageSize(pageSize).build()));
        AddressBookInfo info = new AddressBookInfo();
        info.mTotalCount = response.getTotal();
        for (Akeychat.UserInfo u : response.getUsersList()) {
            info.mUsers.add(fromInfo(u));
        }
        return info;
    }

    /** One page of a department: its sub-departments (the first page), then its users. */
    public Observable<DepartmentInfo> queryDepartment(long depId, int page, int pageSize, boolean withSubDepartments) {
        return Observable.fromCallable(() -> {
            Akeychat.UserSearchResponse response = Akeychat.UserSearchResponse.parseFrom(ManagerIQ.query("org.members",
                    IQ.Type.get, Akeychat.UserSearchRequest.newBuilder().setDepartmentId(depId).setPage(page)
                            .setPageSize(pageSize).build()));
            List<Object> items = new ArrayList<>();
            // Sub-departments are included when asked for or on page 1 or below, so page 2 without
            // the flag holds only users; the total is the response's user total.
            if (withSubDepartments || page <= 1) {
                items.addAll(EnterpriseManager.getInstance().getSubOrganizations(String.valueOf(depId)));
            }
            for (Akeychat.UserInfo u : response.getUsersList()) {
                items.add(fromInfo(u));
            }
            return new DepartmentInfo(items, response.getTotal());
        });
    }

    private User queryUserFromServer(String name) {
        Akeychat.UserInfo info = queryUserInfoFromServer(name);
        return info == null ? null : fromInfo(info);
    }

    private Akeychat.UserInfo queryUserInfoFromServer(String name) {
        try {
            Akeychat.UserInfoResponse response = Akeychat.UserInfoResponse.parseFrom(ManagerIQ.query("user.info",
                    IQ.Type.get, Akeychat.UserInfoRequest.newBuilder().setUsername(name).build()));
            // Null on a non-zero return code, a missing user or an exception; the exception is
            // logged.
            if (response.getResult().getReturnCode() == 0 && response.hasUser()) {
                return response.getUser();
            }
        } catch (Exception e) {
            Log.w(TAG, "query user " + name + " failed:" + e.getMessage());
        }
        return null;
    }

    private static User fromInfo(Akeychat.UserInfo info) {
        User u = newUser(info.getUsername());
        u.setNickName(info.getNickname());
        u.setAkeyId(info.getAkeyId());
        u.setPhone(info.getPhone());
        u.setGender(info.getGender());
        u.setHeadImg(info.getAvatar());
        u.setHeadImgThumb(info.getAvatarThumb());
        u.setVersionCode(info.getVersionCode());
        u.setUser_role_id(info.getRoleId());
        u.setmDepartment(info.getDepartment());
        u.setFeedBackMaster(info.getFeedbackMaster());
        u.setAppVer(info.getAppVer());
        // The shown phone is passed on as the string of its boolean.
        u.setShowPhoneNumber(String.valueOf(info.getShowPhone()));
        u.setScreenShotPunish(info.getScreenshotPunish());
        u.setLabel(info.getLabel());
        return u;
    }

    private static Akeychat.UserInfo toInfo(User u) {
        // Null strings become "" because protobuf builder setters reject null; fields such as
        // role, department and version code are not sent.
        return Akeychat.UserInfo.newBuilder().setUsername(nz(u.getName())).setNickname(nz(u.getNickName()))
                .setAkeyId(nz(u.getAkeyId())).setPhone(nz(u.getPhone())).setGender(nz(u.getGender()))
                .setAvatar(nz(u.getHeadImgOrignal())).setAvatarThumb(nz(u.getHeadImgThumb()))
                .setShowPhone(u.isShowPhoneNumber()).setScreenshotPunish(u.isScreenShotPunish()).setLabel(nz(u.getLabel()))
                .build();
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static User newUser(String name) {
        User u = new User();
        u.setName(name == null ? "" : name);
        // The JID is derived from the name as given.
        u.setJID(getJidByName(name));
        u.setAkeyId("");
        u.setPhone("");
        return u;
    }

    // ---- storage ----

    private void saveUser(User u, String relation) {
        // Without a helper, a user or a JID the write is skipped silently.
        if (dbHelper == null || u == null || u.getJID() == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("relation", relation);
        values.put("info", gson.toJson(u));
        values.put("stick_time", u.getStick());
        // The row is updated by JID and inserted only when none matched, so each JID has one row
        // and a later relation overwrites an earlier one.
        if (dbHelper.update("contacters", values, "name=?", new String[]{u.getJID()}) == 0) {
            values.put("name", u.getJID());
            dbHelper.insert("contacters", values);
        }
    }

    private User loadUser(String jid, String relation) {
        if (dbHelper == null) {
            return null;
        }
        // Both JID and relation must match, so a JID whose row is now "friend" is not found as
        // "me".
        return dbHelper.queryForObject((c, i) -> gson.fromJson(c.getString(0), User.class),
                "SELECT info FROM contacters WHERE name=? AND relation=?", new String[]{jid, relation});
    }

    private List<User> loadUsers(String relation) {
        if (dbHelper == null) {
            return new ArrayList<>();
        }
        // Without a helper an empty list is returned, which leaves the maps empty after init.
        return dbHelper.queryForList((c, i) -> gson.fromJson(c.getString(0), User.class),
                "SELECT info FROM contacters WHERE relation=?", new String[]{relation});
    }
}
