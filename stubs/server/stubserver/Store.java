// Stand-in for the app's servers (not part of the app): the stand-in's in-memory store of accounts
// (profiles, properties, devices, key bundles), roles and departments, login tokens, SMS codes,
// sign-up/reset/complaint requests, chat sessions (single, group, feedback) with their messages and each
// user's deletions, cloud folders, offline queues, list versions, channels and bots with their followers,
// groups with their sign-ins, emoticons, workflow definitions, upload grants and uploaded files, the
// anti-fraud tip, and the app server's data (client configuration, feedback, third-party apps, red packets).
package stubserver;

import com.asim.protobuf.Akeychat;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Store {
    static final int MAX_WRONG_PASSWORDS = 5;
    static final long LOCK_MS = 10 * 60 * 1000L;
    static final long CODE_MS = 10 * 60 * 1000L;

    static final class Account {
        final String username;
        String password;
        String phone;
        String nickname;
        int wrongPasswords;
        long lockStart;
        long lockEnd;
        final Set<String> tokens = new HashSet<>();
        final Map<String, String> profile = new LinkedHashMap<>();
        /** Public data (user.info); version_code rises with each change (user.public.set). */
        String akeyId;
        String gender = "";
        String avatar = "";
        String avatarThumb = "";
        long versionCode = 1;
        String roleId = "";
        long department;
        boolean feedbackMaster;
        String appVer = "";
        boolean showPhone = true;
        boolean screenshotPunish;
        String label = "";
        /** user.property.set switches. */
        final Map<String, String> properties = new LinkedHashMap<>();
        /** Every resource that ever logged in, in order: the first is the main trusted device. */
        final Map<String, Device> devices = new LinkedHashMap<>();
        Akeychat.KeyBundle keyBundle;

        Account(String username, String password, String phone, String akeyId) {
            this.username = username;
            this.password = password;
            this.phone = phone == null ? "" : phone;
            this.nickname = username;
            this.akeyId = akeyId;
        }

        boolean locked(long now) {
            return lockEnd > now;
        }
    }

    /** A device (resource) of an account and its last login. */
    static final class Device {
        final String resource;
        String name = "";
        long lastLogin;
        String ip = "";
        String appVersion = "";

        Device(String resource) {
            this.resource = resource;
        }
    }

    /** A role: its permissions (RoleInfo field names, e.g. allow_create_group) and monthly group message limit. */
    static final class Role {
        final String id;
        final String name;
        final Set<String> permissions = new HashSet<>();
        final String monthlyLimit;

        Role(String id, String name, String monthlyLimit) {
            this.id = id;
            this.name = name;
            this.monthlyLimit = monthlyLimit == null ? "" : monthlyLimit;
        }
    }

    static final class Department {
        final String id;
        final String parentId;
        final String name;

        Department(String id, String parentId, String name) {
            this.id = id;
            this.parentId = parentId;
            this.name = name;
        }
    }

    /**
     * A sign-up, password-reset or complaint-cancel request: its id, the phone it serves, whether the SMS
     * code was checked; complaint requests also name the user, the complaints and whether they were done.
     */
    static final class Request {
        final String id;
        final String kind;
        String phone = "";
        boolean verified;
        String user;
        final List<String> items = new ArrayList<>();
        boolean done;

        Request(String id, String kind) {
            this.id = id;
            this.kind = kind;
        }
    }

    static final class StoredMessage {
        final long seq;
        final String uniqueId;
        final String from;
        final String to;
        final String xml;
        final long timestamp;
        /** The message's Jive properties (name -> value) and body, as sent. */
        final Map<String, String> props;
        final String body;
        boolean received;
        boolean read;
        /** A burn-after-read message burnt by its reader. */
        boolean destroyed;
        /** Cloud folder of a message of the own (cloud) session; 0 = unclassified. */
        long directory;
        /** Users who deleted it from their history; users who confirmed it as a top message. */
        final Set<String> deletedFor = new HashSet<>();
        final Set<String> confirmedBy = new HashSet<>();
        /** Who read it (a group message has several readers). */
        final Set<String> readBy = new HashSet<>();

        StoredMessage(long seq, String uniqueId, String from, String to, String xml, long timestamp,
                      Map<String, String> props, String body) {
            this.seq = seq;
            this.uniqueId = uniqueId;
            this.from = from;
            this.to = to;
            this.xml = xml;
            this.timestamp = timestamp;
            this.props = props;
            this.body = body == null ? "" : body;
        }

        Akeychat.MessageStatus status() {
            return destroyed ? Akeychat.MessageStatus.Destroyed : read ? Akeychat.MessageStatus.Readed
                    : received ? Akeychat.MessageStatus.Received : Akeychat.MessageStatus.Sended;
        }

        /** The content type: text, image, audio, video, file, ... (message.prop.ctrl.msgtype / im.msgtype). */
        String contentType() {
            String t = props.get("message.prop.ctrl.msgtype");
            if (t == null || t.isEmpty()) t = props.get("message.prop.im.msgtype");
            return t == null ? "" : t;
        }
    }

    static final String SINGLE = "single";
    static final String GROUP = "group";
    static final String FEEDBACK = "feedback";
    /** The peer of a feedback session for its user. */
    static final String OPERATOR = "operator";

    /**
     * A chat session: single (a, b = the two users; a == b is the user's own cloud session), group
     * (a = group simple name) or feedback (a = the user, b = OPERATOR).
     */
    static final class ChatSession {
        final String id;
        final String kind;
        final String a;
        final String b;
        final List<StoredMessage> messages = new ArrayList<>();
        /** Per user: the seq up to which the user deleted the session (chatsession.delete / clear). */
        final Map<String, Long> clearedTo = new HashMap<>();
        /** Group messages marked for attention (seq numbers); the feedback session's AI auto reply. */
        final Set<Long> attention = new LinkedHashSet<>();
        boolean autoReply;

        ChatSession(String id, String a, String b) {
            this(id, SINGLE, a, b);
        }

        ChatSession(String id, String kind, String a, String b) {
            this.id = id;
            this.kind = kind;
            this.a = a;
            this.b = b;
        }

        String peerOf(String user) {
            if (GROUP.equals(kind)) return a;
            if (FEEDBACK.equals(kind)) return a.equals(user) ? OPERATOR : a;
            return a.equals(user) ? b : a;
        }

        /** The message is in the user's history: neither it nor its part of the session was deleted. */
        boolean visible(StoredMessage m, String user) {
            return m.seq > clearedTo.getOrDefault(user, 0L) && !m.deletedFor.contains(user);
        }

        long lastSeq() {
            return messages.isEmpty() ? 0 : messages.get(messages.size() - 1).seq;
        }
    }

    /** A channel or a bot (kind "channel" / "bot"); default ones are followed by every account. */
    static final class Followable {
        final String kind;
        final String name;
        final String id;
        final String nick;
        final String description;
        final String menu;
        final boolean isDefault;
        final long created;
        final Set<String> followers = new LinkedHashSet<>();

        Followable(String kind, String name, String id, String nick, String description, String menu, boolean isDefault) {
            this.kind = kind;
            this.name = name;
            this.id = id;
            this.nick = nick;
            this.description = description;
            this.menu = menu;
            this.isDefault = isDefault;
            this.created = System.currentTimeMillis();
        }
    }

    /**
     * A group: its members (the first is the owner), admins, settings, the end-to-end secret made with
     * it, and the members' sign-in times (ms, ascending) by user.
     */
    static final class Group {
        final String name;
        final Set<String> members = new LinkedHashSet<>();
        final Map<String, List<Long>> signIns = new LinkedHashMap<>();
        final Set<String> admins = new LinkedHashSet<>();
        final Map<String, String> groupNicknames = new LinkedHashMap<>();
        final Set<String> banned = new LinkedHashSet<>();
        final List<String> attention = new ArrayList<>();
        String nickname;
        String akeyId = "";
        String avatar = "";
        long versionCode = 1;
        int speakFrequency;
        boolean forbiddenBlackBoard;
        boolean onlyOwnerVoice;
        boolean publicOfSign;
        boolean hideMember;
        byte[] e2eSecret = new byte[0];

        Group(String name) {
            this.name = name;
            this.nickname = name;
        }

        String owner() {
            return members.iterator().next();
        }
    }

    /** A cloud folder of a user: id (0 unclassified, 1 favorites, then new ones), name, place in the list. */
    static final class Folder {
        final long id;
        final String name;
        long level;

        Folder(long id, String name, long level) {
            this.id = id;
            this.name = name;
            this.level = level;
        }
    }

    /** A complaint against a user; the user may cancel it with an SMS code. */
    static final class Complaint {
        final String id;
        final String user;
        boolean cancelled;

        Complaint(String id, String user) {
            this.id = id;
            this.user = user;
        }
    }

    /** A checked red packet payment (wallet/pocket/check), good for one send. */
    static final class Transaction {
        final String id;
        final String user;
        final long cents;
        final int num;
        boolean used;

        Transaction(String id, String user, long cents, int num) {
            this.id = id;
            this.user = user;
            this.cents = cents;
            this.num = num;
        }
    }

    /** A sent red packet: its shares (cents) and who took them, in order. */
    static final class Wallet {
        final String id;
        final String sender;
        final long[] shares;
        final List<String> takers = new ArrayList<>();

        Wallet(String id, String sender, long[] shares) {
            this.id = id;
            this.sender = sender;
            this.shares = shares;
        }
    }

    static final class Emoticon {
        final String id;
        final String name;
        final long time;
        final byte[] data;

        Emoticon(String id, String name, long time, byte[] data) {
            this.id = id;
            this.name = name;
            this.time = time;
            this.data = data;
        }
    }

    /** An approval form: id, name and its fields as {id, name, type}. */
    static final class Workflow {
        final String id;
        final String name;
        final List<String[]> fields = new ArrayList<>();

        Workflow(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** Permission to upload to the file store until expires; fid is the key reserved for it (seaweedfs). */
    static final class UploadGrant {
        final String token;
        final String user;
        final String fid;
        final long expires;

        UploadGrant(String token, String user, String fid, long expires) {
            this.token = token;
            this.user = user;
            this.fid = fid;
            this.expires = expires;
        }
    }

    static final class StoredFile {
        final String owner;
        final byte[] data;

        StoredFile(String owner, byte[] data) {
            this.owner = owner;
            this.data = data;
        }
    }

    static final long UPLOAD_GRANT_MS = 60 * 60 * 1000L;
    /** security.config server_version. */
    static final String SERVER_VERSION = "stub-1";

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String[]> smsCodes = new LinkedHashMap<>();
    private final Map<String, Request> requests = new LinkedHashMap<>();
    private final Map<String, ChatSession> sessions = new LinkedHashMap<>();
    private final Map<String, Deque<StoredMessage>> offline = new LinkedHashMap<>();
    final List<String> statistics = new ArrayList<>();
    /** Reports of messages the assistant (customerservice.D) got, as sent, in arrival order. */
    final List<String> reports = new ArrayList<>();
    final boolean smsService;
    /** "user|list" -> version of that list of that user; absent = 0. */
    private final Map<String, Long> versions = new LinkedHashMap<>();
    private final Map<String, Followable> followables = new LinkedHashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<String, Map<String, Emoticon>> emoticons = new LinkedHashMap<>();
    final Map<String, Workflow> workflows = new LinkedHashMap<>();
    private final Map<String, UploadGrant> grants = new LinkedHashMap<>();
    private final Map<String, UploadGrant> grantsByFid = new LinkedHashMap<>();
    private final Map<String, StoredFile> files = new LinkedHashMap<>();
    /** The current anti-fraud tip: time in seconds (0 = none), url, title. */
    long fraudTipTime;
    String fraudTipUrl = "";
    String fraudTipTitle = "";
    final Map<String, Role> roles = new LinkedHashMap<>();
    final Map<String, Department> departments = new LinkedHashMap<>();
    private final Map<String, Map<Long, Folder>> folders = new LinkedHashMap<>();
    final Map<String, Complaint> complaints = new LinkedHashMap<>();
    /** blacklist.upload entries ("user: entry") and oss-center feedback reports, in arrival order. */
    final List<String> blacklist = new ArrayList<>();
    final List<Map<String, String>> feedbacks = new ArrayList<>();
    /** Third-party apps by app id: {app_id, app_name, app_icon}. */
    final Map<String, String[]> thirdApps = new LinkedHashMap<>();
    /** Red packet themes {id, button image url, background url}, checked payments and sent packets. */
    final List<String[]> redPacketThemes = new ArrayList<>();
    final Map<String, Transaction> transactions = new LinkedHashMap<>();
    final Map<String, Wallet> wallets = new LinkedHashMap<>();
    /** GET /app/client_config and /app/client_hint: JSON object texts. */
    String clientConfig = "{}";
    String clientHint = "{}";
    /** The newest app release (check_update); null version = none. */
    String releaseVersion;
    String releaseUrl = "";
    String releaseDescription = "";
    boolean releaseForced;
    int releaseId;
    /** security.config settings of this server. */
    final List<String> sensitiveWords = new ArrayList<>();
    int contentSizeLimit;
    boolean allowShowNumberByUser = true;
    boolean showNumberBySystem = true;
    boolean searchByPhone = true;
    boolean akeyIdSearch = true;
    boolean onlyReadSession;
    boolean groupReceipt = true;
    boolean fileSend = true;
    int chatVisibleDays;
    /** server.status: the announced shutdown ("immediately" or its time), null = none. */
    String shutdownStatus;
    /** Discovery's support_feedback: the server runs the feedback (customer service) sessions. */
    volatile boolean supportFeedback;

    Store(boolean smsService) {
        this.smsService = smsService;
    }

    // ---------------------------------------------------------------- accounts

    synchronized Account addAccount(String username, String password, String phone) {
        if (!validUsername(username)) throw new IllegalArgumentException("bad user name: " + username);
        if (accounts.containsKey(username)) throw new IllegalArgumentException("user exists: " + username);
        if (phone != null && !phone.isEmpty() && findByPhone(phone) != null) {
            throw new IllegalArgumentException("phone already registered: " + phone);
        }
        Account a = new Account(username, password, phone, Long.toString(10000000L + accounts.size() + 1));
        accounts.put(username, a);
        return a;
    }

    synchronized void deleteAccount(String username) {
        if (accounts.remove(username) == null) throw new IllegalArgumentException("no such user: " + username);
    }

    static boolean validUsername(String u) {
        return u != null && u.matches("[A-Za-z0-9_.]{1,20}");
    }

    /** By user name first, then by phone number. */
    synchronized Account find(String key) {
        if (key == null || key.isEmpty()) return null;
        Account a = accounts.get(key);
        return a != null ? a : findByPhone(key);
    }

    synchronized Account findByPhone(String phone) {
        String p = normalizePhone(phone);
        if (p.isEmpty()) return null;
        for (Account a : accounts.values()) {
            if (!a.phone.isEmpty() && normalizePhone(a.phone).equals(p)) return a;
        }
        return null;
    }

    /** "0086138…", "86138…" (13 digits) and "+86138…" all name the Chinese number "138…". */
    static String normalizePhone(String phone) {
        if (phone == null) return "";
        String p = phone.trim();
        if (p.startsWith("+")) p = "00" + p.substring(1);
        if (p.startsWith("0086")) p = p.substring(4);
        else if (p.startsWith("86") && p.length() == 13) p = p.substring(2);
        return p;
    }

    synchronized List<Account> accounts() {
        return new ArrayList<>(accounts.values());
    }

    /** The account a login token (auth_token, the HTTP access_token header) belongs to, or null. */
    synchronized Account accountByToken(String token) {
        if (token == null || token.isEmpty()) return null;
        for (Account a : accounts.values()) if (a.tokens.contains(token)) return a;
        return null;
    }

    /** Notes a login of the user's resource (device.list); the first resource ever is the main device. */
    synchronized void recordDevice(String user, String resource, String name, String ip, String appVersion) {
        Account a = accounts.get(user);
        if (a == null) return;
        Device d = a.devices.computeIfAbsent(resource, Device::new);
        d.name = name == null || name.isEmpty() ? resource : name;
        d.lastLogin = System.currentTimeMillis();
        d.ip = ip == null ? "" : ip;
        d.appVersion = appVersion == null ? "" : appVersion;
        if (appVersion != null) a.appVer = appVersion;
    }

    synchronized void revokeToken(String user, String token) {
        Account a = accounts.get(user);
        if (a != null && token != null) a.tokens.remove(token);
    }

    synchronized String issueToken(Account a) {
        String t = hex(randomBytes(16));
        a.tokens.add(t);
        return t;
    }

    synchronized void setPassword(Account a, String password) {
        a.password = password;
        a.tokens.clear();
        a.wrongPasswords = 0;
        a.lockStart = 0;
        a.lockEnd = 0;
    }

    // ---------------------------------------------------------------- SMS codes and requests

    /**
     * Makes a code for purpose+phone and "sends" it: there is no SMS gateway, so it goes to the log.
     * Four digits, as the client's code field takes (the launcher's code input is 4 long).
     */
    synchronized String newSmsCode(String purpose, String phone) {
        String code = smsService ? String.format("%04d", random.nextInt(10000)) : "1024";
        smsCodes.put(purpose + ":" + normalizePhone(phone),
                new String[]{code, Long.toString(System.currentTimeMillis() + CODE_MS)});
        if (smsService) StubServer.log("SMS to " + phone + ": " + purpose + " code " + code);
        return code;
    }

    synchronized String currentSmsCode(String purpose, String phone) {
        String[] c = smsCodes.get(purpose + ":" + normalizePhone(phone));
        if (c == null || Long.parseLong(c[1]) < System.currentTimeMillis()) return null;
        return c[0];
    }

    synchronized boolean checkSmsCode(String purpose, String phone, String code) {
        String current = currentSmsCode(purpose, phone);
        return current != null && code != null && current.equals(code.trim());
    }

    /** A code is used up once it served; without SMS service the fixed code stays valid (the client sends it at each step). */
    synchronized void dropSmsCode(String purpose, String phone) {
        if (!smsService) return;
        smsCodes.remove(purpose + ":" + normalizePhone(phone));
    }

    /** The last code made for a phone or user name, whatever its purpose. */
    synchronized String lastSmsCode(String phoneOrUser) {
        Account a = accounts.get(phoneOrUser);
        String p = normalizePhone(a != null ? a.phone : phoneOrUser);
        String last = null;
        for (Map.Entry<String, String[]> e : smsCodes.entrySet()) {
            if (e.getKey().endsWith(":" + p)) last = e.getValue()[0];
        }
        return last;
    }

    synchronized Request newRequest(String kind) {
        Request r = new Request(kind.charAt(0) + hex(randomBytes(8)), kind);
        requests.put(r.id, r);
        return r;
    }

    synchronized Request request(String id, String kind) {
        Request r = id == null ? null : requests.get(id);
        return r != null && r.kind.equals(kind) ? r : null;
    }

    synchronized void dropRequest(Request r) {
        requests.remove(r.id);
    }

    // ---------------------------------------------------------------- chat sessions

    static String singleSessionId(String u1, String u2) {
        return u1.compareTo(u2) <= 0 ? "single_" + u1 + ":" + u2 : "single_" + u2 + ":" + u1;
    }

    synchronized ChatSession session(String u1, String u2) {
        String id = singleSessionId(u1, u2);
        ChatSession s = sessions.get(id);
        if (s == null) {
            s = new ChatSession(id, u1.compareTo(u2) <= 0 ? u1 : u2, u1.compareTo(u2) <= 0 ? u2 : u1);
            sessions.put(id, s);
        }
        return s;
    }

    synchronized ChatSession sessionById(String id) {
        if (id != null && !sessions.containsKey(id)) {
            // group and feedback sessions exist as soon as their group / user does
            if (id.startsWith(GROUP + "_") && group(id.substring(GROUP.length() + 1)) != null) {
                return groupSession(id.substring(GROUP.length() + 1));
            }
            if (id.startsWith(FEEDBACK + "_") && accounts.containsKey(id.substring(FEEDBACK.length() + 1))) {
                return feedbackSession(id.substring(FEEDBACK.length() + 1));
            }
        }
        return id == null ? null : sessions.get(id);
    }

    /** The group's session, `group_<simple name>` (the id the client derives). */
    synchronized ChatSession groupSession(String group) {
        return sessions.computeIfAbsent(GROUP + "_" + group, id -> new ChatSession(id, GROUP, group, ""));
    }

    /** The user's feedback (customer service) session, `feedback_<user>`. */
    synchronized ChatSession feedbackSession(String user) {
        return sessions.computeIfAbsent(FEEDBACK + "_" + user, id -> new ChatSession(id, FEEDBACK, user, OPERATOR));
    }

    /** The user takes part in the session: one of the pair, a group member, a feedback user or any feedback master. */
    synchronized boolean isMember(ChatSession s, String user) {
        if (s == null || user == null) return false;
        if (GROUP.equals(s.kind)) {
            Group g = groups.get(s.a);
            return g != null && g.members.contains(user);
        }
        if (FEEDBACK.equals(s.kind)) {
            Account a = accounts.get(user);
            return s.a.equals(user) || a != null && a.feedbackMaster;
        }
        return s.a.equals(user) || s.b.equals(user);
    }

    /** The user's single and group sessions (feedback sessions are listed apart). */
    synchronized List<ChatSession> sessionsOf(String user) {
        List<ChatSession> l = new ArrayList<>();
        for (ChatSession s : sessions.values()) if (!FEEDBACK.equals(s.kind) && isMember(s, user)) l.add(s);
        return l;
    }

    /** The feedback sessions the user sees: all for a feedback master, else the user's own. */
    synchronized List<ChatSession> feedbackSessionsOf(String user) {
        Account a = accounts.get(user);
        if (a == null) return new ArrayList<>();
        if (!a.feedbackMaster) {
            List<ChatSession> own = new ArrayList<>();
            own.add(feedbackSession(user));
            return own;
        }
        List<ChatSession> l = new ArrayList<>();
        for (ChatSession s : sessions.values()) if (FEEDBACK.equals(s.kind)) l.add(s);
        return l;
    }

    /** The user's messages of the session that are still in the user's history, ascending. */
    synchronized List<StoredMessage> visibleMessages(ChatSession s, String user) {
        List<StoredMessage> l = new ArrayList<>();
        for (StoredMessage m : s.messages) if (s.visible(m, user)) l.add(m);
        return l;
    }

    synchronized long nextSeq(ChatSession s) {
        return s.lastSeq() + 1;
    }

    synchronized void append(ChatSession s, StoredMessage m) {
        s.messages.add(m);
    }

    synchronized void queueOffline(String user, StoredMessage m) {
        offline.computeIfAbsent(user, k -> new ArrayDeque<>()).add(m);
    }

    synchronized List<StoredMessage> peekOffline(String user) {
        Deque<StoredMessage> q = offline.get(user);
        return q == null ? new ArrayList<>() : new ArrayList<>(q);
    }

    synchronized List<StoredMessage> takeOffline(String user) {
        Deque<StoredMessage> q = offline.remove(user);
        return q == null ? new ArrayList<>() : new ArrayList<>(q);
    }

    /** The reader's receipt: those messages of the session sent to (or, in a group, not by) the user are now read. */
    synchronized int markRead(String user, String sessionId, List<String> uniqueIds) {
        ChatSession s = sessions.get(sessionId);
        if (s == null || !isMember(s, user)) return 0;
        int n = 0;
        for (StoredMessage m : s.messages) {
            if (uniqueIds.contains(m.uniqueId) && !m.from.equals(user) && (m.readBy.add(user) || !m.read)) {
                m.read = true;
                m.received = true;
                n++;
            }
        }
        return n;
    }

    /** The recipient's acknowledgement: the message with this id sent to this user is now received. */
    synchronized boolean markReceived(String user, String uniqueId) {
        for (ChatSession s : sessions.values()) {
            if (!s.a.equals(user) && !s.b.equals(user)) continue;
            for (StoredMessage m : s.messages) {
                if (m.uniqueId.equals(uniqueId) && m.to.equals(user)) {
                    m.received = true;
                    return true;
                }
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- list versions

    synchronized long version(String user, String list) {
        return versions.getOrDefault(user + "|" + list, 0L);
    }

    synchronized void bump(String user, String list) {
        versions.merge(user + "|" + list, 1L, Long::sum);
    }

    // ---------------------------------------------------------------- channels and bots

    synchronized Followable addFollowable(String kind, String name, String nick, String description, String menu, boolean isDefault) {
        if (name == null || !name.matches("[A-Za-z0-9_.\\-]{1,64}")) throw new IllegalArgumentException("bad " + kind + " name: " + name);
        if (followables.containsKey(kind + "|" + name)) throw new IllegalArgumentException(kind + " exists: " + name);
        Followable f = new Followable(kind, name, kind.charAt(0) + hex(randomBytes(6)),
                nick == null || nick.isEmpty() ? name : nick, description == null ? "" : description, menu == null ? "" : menu, isDefault);
        followables.put(kind + "|" + name, f);
        if (isDefault) for (Account a : accounts.values()) bump(a.username, kind + "_list");
        return f;
    }

    synchronized void follow(String user, String kind, String name) {
        Followable f = followables.get(kind + "|" + name);
        if (f == null) throw new IllegalArgumentException("no " + kind + " " + name);
        if (!accounts.containsKey(user)) throw new IllegalArgumentException("no account " + user);
        if (f.followers.add(user)) bump(user, kind + "_list");
    }

    /** The channels or bots the user follows (default ones included). */
    synchronized List<Followable> followed(String user, String kind) {
        List<Followable> l = new ArrayList<>();
        for (Followable f : followables.values()) {
            if (f.kind.equals(kind) && (f.isDefault || f.followers.contains(user))) l.add(f);
        }
        return l;
    }

    // ---------------------------------------------------------------- groups and sign-ins

    synchronized Group addGroup(String name, List<String> members) {
        if (name == null || !name.matches("[A-Za-z0-9_.\\-]{1,64}")) throw new IllegalArgumentException("bad group name: " + name);
        if (groups.containsKey(name)) throw new IllegalArgumentException("group exists: " + name);
        if (members.isEmpty()) throw new IllegalArgumentException("group " + name + " without members");
        for (String m : members) if (!accounts.containsKey(m)) throw new IllegalArgumentException("no account " + m);
        Group g = new Group(name);
        g.members.addAll(members);
        g.akeyId = Long.toString(20000000L + groups.size() + 1);
        g.e2eSecret = randomBytes(32);
        groups.put(name, g);
        for (String m : g.members) bump(m, "group_list");
        return g;
    }

    synchronized Group group(String name) {
        return name == null ? null : groups.get(name);
    }

    /** The groups the user is a member of. */
    synchronized List<Group> groupsOf(String user) {
        List<Group> l = new ArrayList<>();
        for (Group g : groups.values()) if (g.members.contains(user)) l.add(g);
        return l;
    }

    /** A changed group: its version rises, and so does every member's group_list. */
    synchronized void groupChanged(Group g) {
        g.versionCode++;
        for (String m : g.members) bump(m, "group_list");
    }

    // ---------------------------------------------------------------- cloud folders

    /** The user's cloud folders by id; 0 "unclassified" and 1 "favorites" always exist. */
    synchronized Map<Long, Folder> folders(String user) {
        return folders.computeIfAbsent(user, k -> {
            Map<Long, Folder> m = new LinkedHashMap<>();
            m.put(0L, new Folder(0, "unclassified", 0));
            m.put(1L, new Folder(1, "favorites", 1));
            return m;
        });
    }

    synchronized Folder addFolder(String user, String name) {
        Map<Long, Folder> m = folders(user);
        long id = 2;
        for (long k : m.keySet()) id = Math.max(id, k + 1);
        Folder f = new Folder(id, name, m.size());
        m.put(id, f);
        return f;
    }

    // ---------------------------------------------------------------- emoticons

    synchronized Emoticon addEmoticon(String user, String name, byte[] data) {
        Emoticon e = new Emoticon(hex(randomBytes(10)), name, System.currentTimeMillis(), data);
        emoticons.computeIfAbsent(user, k -> new LinkedHashMap<>()).put(e.id, e);
        bump(user, "emoticon_list");
        return e;
    }

    synchronized List<Emoticon> emoticons(String user) {
        Map<String, Emoticon> m = emoticons.get(user);
        return m == null ? new ArrayList<>() : new ArrayList<>(m.values());
    }

    synchronized Emoticon emoticon(String user, String id) {
        Map<String, Emoticon> m = emoticons.get(user);
        return m == null ? null : m.get(id);
    }

    synchronized int deleteEmoticons(String user, List<String> ids) {
        Map<String, Emoticon> m = emoticons.get(user);
        int n = 0;
        for (String id : ids) if (m != null && m.remove(id) != null) n++;
        if (n > 0) bump(user, "emoticon_list");
        return n;
    }

    // ---------------------------------------------------------------- file store

    /** A new upload permission for the user; with reserveFid a fresh file id is reserved for it. */
    synchronized UploadGrant grantUpload(String user, boolean reserveFid) {
        long now = System.currentTimeMillis();
        grants.values().removeIf(g -> g.expires < now);
        grantsByFid.values().removeIf(g -> g.expires < now);
        UploadGrant g = new UploadGrant(hex(randomBytes(16)), user, reserveFid ? hex(randomBytes(10)) : null, now + UPLOAD_GRANT_MS);
        grants.put(g.token, g);
        if (g.fid != null) grantsByFid.put(g.fid, g);
        return g;
    }

    /** A valid (not expired) grant, or null. */
    synchronized UploadGrant grant(String token) {
        UploadGrant g = token == null ? null : grants.get(token);
        return g != null && g.expires >= System.currentTimeMillis() ? g : null;
    }

    /** The grant a file id is reserved for, or null. */
    synchronized UploadGrant grantOfFid(String key) {
        UploadGrant g = grantsByFid.get(key);
        return g != null && g.expires >= System.currentTimeMillis() ? g : null;
    }

    synchronized StoredFile file(String key) {
        return files.get(key);
    }

    synchronized void putFile(String key, StoredFile f) {
        files.put(key, f);
    }

    // ---------------------------------------------------------------- helpers

    byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static byte[] md5(byte[] in) {
        try {
            return MessageDigest.getInstance("MD5").digest(in);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5Hex(String s) {
        return hex(md5(s.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
    }
}
