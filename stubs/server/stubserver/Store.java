// Stand-in for the app's servers (not part of the app): the stand-in's in-memory store of accounts,
// login tokens, SMS codes, sign-up/reset requests, chat sessions with their messages, offline queues,
// list versions, channels and bots with their followers, groups with their sign-ins, emoticons, workflow
// definitions, upload grants and uploaded files, and the anti-fraud tip.
package stubserver;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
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

        Account(String username, String password, String phone) {
            this.username = username;
            this.password = password;
            this.phone = phone == null ? "" : phone;
            this.nickname = username;
        }

        boolean locked(long now) {
            return lockEnd > now;
        }
    }

    /** A sign-up or password-reset request: its id, the phone it serves, whether the SMS code was checked. */
    static final class Request {
        final String id;
        final String kind;
        String phone = "";
        boolean verified;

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
        boolean received;

        StoredMessage(long seq, String uniqueId, String from, String to, String xml, long timestamp) {
            this.seq = seq;
            this.uniqueId = uniqueId;
            this.from = from;
            this.to = to;
            this.xml = xml;
            this.timestamp = timestamp;
        }
    }

    static final class ChatSession {
        final String id;
        final String a;
        final String b;
        final List<StoredMessage> messages = new ArrayList<>();

        ChatSession(String id, String a, String b) {
            this.id = id;
            this.a = a;
            this.b = b;
        }

        String peerOf(String user) {
            return a.equals(user) ? b : a;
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

    /** A group: its members (the first is the owner) and their sign-in times (ms, ascending) by user. */
    static final class Group {
        final String name;
        final Set<String> members = new LinkedHashSet<>();
        final Map<String, List<Long>> signIns = new LinkedHashMap<>();

        Group(String name) {
            this.name = name;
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

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String[]> smsCodes = new LinkedHashMap<>();
    private final Map<String, Request> requests = new LinkedHashMap<>();
    private final Map<String, ChatSession> sessions = new LinkedHashMap<>();
    private final Map<String, Deque<StoredMessage>> offline = new LinkedHashMap<>();
    final List<String> statistics = new ArrayList<>();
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
        Account a = new Account(username, password, phone);
        accounts.put(username, a);
        return a;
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

    /** Makes a code for purpose+phone and "sends" it: there is no SMS gateway, so it goes to the log. */
    synchronized String newSmsCode(String purpose, String phone) {
        String code = smsService ? String.format("%06d", random.nextInt(1000000)) : "1024";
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

    synchronized void dropSmsCode(String purpose, String phone) {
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
        return sessions.get(id);
    }

    synchronized List<ChatSession> sessionsOf(String user) {
        List<ChatSession> l = new ArrayList<>();
        for (ChatSession s : sessions.values()) if (s.a.equals(user) || s.b.equals(user)) l.add(s);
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

    synchronized List<StoredMessage> takeOffline(String user) {
        Deque<StoredMessage> q = offline.remove(user);
        return q == null ? new ArrayList<>() : new ArrayList<>(q);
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
        groups.put(name, g);
        for (String m : g.members) bump(m, "group_list");
        return g;
    }

    synchronized Group group(String name) {
        return name == null ? null : groups.get(name);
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
