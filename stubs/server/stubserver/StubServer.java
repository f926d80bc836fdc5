// Stand-in for the app's servers (not part of the app): one small server program on 127.0.0.1 holding the
// IM server (XMPP, SASL "ASIM-E"), discovery, the app server, the vendor authorization service (never
// authorizes), the count server and the file store, with the directory content the managers' IQs serve
// (channels, bots, groups, emoticons, workflows and the notices of approvals, anti-fraud tip, departments, roles, complaints) and the
// app server's settings (client configuration, releases, third-party apps, red packet themes), and the tips of taken
// red packets. Started in process by tests (StubServer.start) or by Main.
// Wire contract: stubs/server/PROTOCOL.md.
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class StubServer {
    /** Where and what the server serves; ports 0 are chosen by the system. */
    public static final class Config {
        public int xmppPort;
        public int discoveryPort;
        public int appPort;
        public String domain = "imstub.local";
        public String enterpriseId = "local";
        /** Lowest app version_code accepted at login; 0 accepts every version. */
        public int minVersion;
        /** False: the server has no SMS service, every code is the app's fixed "1024". */
        public boolean smsService = true;
    }

    private static volatile boolean quiet;

    private final Config config;
    private final Store store;
    private final XmppServer xmpp;
    private final HttpServices http;

    private StubServer(Config config) throws Exception {
        this.config = config;
        this.store = new Store(config.smsService);
        this.xmpp = new XmppServer(store, config.domain, config.xmppPort, config.minVersion);
        try {
            this.http = new HttpServices(this, store, config.discoveryPort, config.appPort);
        } catch (Exception e) {
            xmpp.stop();
            throw e;
        }
        xmpp.uploadUrl = http.uploadUrl();
        log("listening on 127.0.0.1: xmpp " + getXmppPort() + ", discovery https " + getDiscoveryPort()
                + ", app https " + getAppPort() + " (domain " + config.domain + ", enterprise id " + config.enterpriseId + ")");
    }

    public static StubServer start(Config config) throws Exception {
        return new StubServer(config);
    }

    /** All ports chosen by the system. */
    public static StubServer start() throws Exception {
        return new StubServer(new Config());
    }

    public void stop() {
        xmpp.stop();
        http.stop();
        log("stopped");
    }

    /** Adds an account (phone may be null or empty). */
    public void addAccount(String username, String password, String phone) {
        store.addAccount(username, password, phone);
        log("account " + username + (phone == null || phone.isEmpty() ? "" : " phone " + phone));
    }

    /** Deletes an account; its open sessions end with reason USERDELETE. */
    public void deleteAccount(String username) {
        store.deleteAccount(username);
        endSessions(username, "USERDELETE", "This account has been deleted");
    }

    /**
     * A share of the red packet was taken: the tips_redpocket message {"walletid", "creater", "reciver", "status"
     * ("finished" once no share is left, else "canopen")} goes from the taker into the chat the packet was sent to
     * (the one whose red packet message names the wallet, else, its body encrypted, the taker's chat with the
     * sender's newest red packet) and to the taker's and the sender's available resources, or waits for them offline.
     */
    void redPacketTaken(Store.Wallet w, String taker) {
        Store.ChatSession s = null;
        long newest = -1;
        synchronized (store) {
            for (Store.ChatSession c : store.sessionsOf(w.sender)) {
                if (!store.isMember(c, taker)) continue;
                for (Store.StoredMessage m : c.messages) {
                    if (!m.from.equals(w.sender) || !"redpocket".equals(m.contentType())) continue;
                    long rank = m.body.contains("\"" + w.id + "\"") ? Long.MAX_VALUE : m.timestamp;
                    if (rank > newest) {
                        s = c;
                        newest = rank;
                    }
                }
            }
        }
        if (s == null) {
            log("red packet " + w.id + " of " + w.sender + " is in no chat of " + taker + ": no tips");
            return;
        }
        boolean group = Store.GROUP.equals(s.kind);
        String with = group ? s.a + "@conference." + config.domain : s.peerOf(taker) + "@" + config.domain;
        JSONObject tips = new JSONObject(true);
        tips.put("walletid", w.id);
        tips.put("creater", w.sender);
        tips.put("reciver", taker);
        tips.put("status", w.takers.size() >= w.shares.length ? "finished" : "canopen");
        String id = "r" + xmpp.newId();
        long now = System.currentTimeMillis();
        Xml m = new Xml("message", XmppServer.NS_CLIENT).attr("type", group ? "groupchat" : "chat").attr("id", id)
                .attr("from", group ? with + "/" + taker : taker + "@" + config.domain).attr("to", with)
                .add(new Xml("body", XmppServer.NS_CLIENT).add(tips.toJSONString()));
        String[][] props = {{"message.prop.id", id}, {"message.prop.type", "message.prop.type.ctrl"},
                {"message.prop.ctrl.msgtype", "tips_redpocket"}, {"message.prop.chattype", group ? "group" : "single"},
                {"message.prop.security", "plain"}, {"message.prop.destroy", "never_burn"}, {"message.prop.with", with},
                {"message.prop.timestamp", Long.toString(now)}};
        for (String[] p : props) XmppServer.setProperty(m, p[0], p[1]);
        for (String user : new LinkedHashSet<>(Arrays.asList(taker, w.sender))) {
            List<XmppServer.Conn> to = xmpp.available(user);
            if (to.isEmpty()) store.queueOffline(user, new Store.StoredMessage(0, id, taker, user, m.toXml(), now, XmppServer.properties(m), ""));
            for (XmppServer.Conn c : to) c.send(m);
        }
        log("red packet " + w.id + " taken by " + taker + ": tips in " + s.id);
    }

    /** Ends every stream of the user, stating the SessionEndReason name and a text (PROTOCOL.md section 1). */
    void endSessions(String user, String reason, String text) {
        for (XmppServer.Conn c : xmpp.connections(user)) {
            log("session " + c.fullJid + " ended: " + reason);
            c.end("not-authorized", reason, text);
        }
    }

    /** Adds a channel (nick null = name); a default channel is followed by every account. */
    public void addChannel(String name, String nick, String description, boolean isDefault) {
        store.addFollowable("channel", name, nick, description, null, isDefault);
        log("channel " + name + (isDefault ? " (default)" : ""));
    }

    /** Adds a bot; menuJson is a JSON array [{"name","type":0|1,"content"}] or null; a default bot is followed by every account. */
    public void addBot(String name, String nick, String description, String menuJson, boolean isDefault) {
        if (menuJson != null && !menuJson.isEmpty()) JSON.parseArray(menuJson);
        store.addFollowable("bot", name, nick, description, menuJson, isDefault);
        log("bot " + name + (isDefault ? " (default)" : ""));
    }

    /** The account follows the channel or bot of that name (a channel first). */
    public void follow(String user, String channelOrBot) {
        try {
            store.follow(user, "channel", channelOrBot);
        } catch (IllegalArgumentException e) {
            store.follow(user, "bot", channelOrBot);
        }
    }

    /** Adds a group (simple name) with its members, the first one the owner. */
    public void addGroup(String name, String... members) {
        store.addGroup(name, Arrays.asList(members));
        log("group " + name + " " + Arrays.toString(members));
    }

    /** A member's plain text in the group, mentioning the at users (JIDs), routed as if sent now (its seq follows the group's last). */
    public void sendGroupText(String group, String user, String text, String... at) {
        xmpp.rooms.sendText(group, user, text, false, true, at);
    }

    /** A member's plain text stored in the group's history (its seq taken) but lost on its way to the members. */
    public void loseGroupText(String group, String user, String text) {
        xmpp.rooms.sendText(group, user, text, false, false);
    }

    /** A member's remote destroy of its group messages (unique ids), as if its app asked now. */
    public void destroyGroupMessages(String group, String user, String... ids) {
        Xml r = new Xml("remotedestroy", XmppServer.NS_RECEIPT).attr("session", Store.GROUP + "_" + group);
        for (String id : ids) r.add(new Xml("item", XmppServer.NS_RECEIPT).attr("id", id));
        RoomNotices.handle(xmpp, user, r);
    }

    /** A member's destroy of its group session, as if its app asked now. */
    public void destroyGroupSession(String group, String user) {
        RoomNotices.handle(xmpp, user, new Xml("sessiondestroy", XmppServer.NS_RECEIPT).attr("session", Store.GROUP + "_" + group));
    }

    /** The owner's clear of the group's messages for all members, as if its app asked now. */
    public void clearGroupMessages(String group, String owner) {
        xmpp.rooms.clear(group, owner);
    }

    /** A member's post to the group's blackboard (message.prop.attention "attention"), pinned as it arrives. */
    public void postGroupBlackboard(String group, String user, String text) {
        xmpp.rooms.sendText(group, user, text, true, true);
    }

    /** The server account whose notices make a user's approval notice session (the app's approval_notice chat). */
    static final String APPROVALS = "notification_workflow";

    /**
     * An approval of the workflow made now with its values ("fieldId=value"): each account named in an applicant
     * or user field is concerned and gets the notice {"workflow_id", "details": {field id: value}} from
     * notification_workflow in their session with it. A number field's value is sent as a JSON number.
     */
    public void addApproval(String workflowId, String... values) {
        Store.Workflow w;
        synchronized (store) {
            w = store.workflows.get(workflowId);
        }
        if (w == null) throw new IllegalArgumentException("no workflow " + workflowId);
        JSONObject details = new JSONObject(true);
        Set<String> concerned = new LinkedHashSet<>();
        for (String v : values) {
            String[] p = v.split("=", 2);
            String[] f = w.fields.stream().filter(x -> x[0].equals(p[0])).findFirst().orElse(null);
            if (f == null || p.length < 2) throw new IllegalArgumentException("no field " + v + " in workflow " + workflowId);
            details.put(p[0], "number".equals(f[2]) ? new java.math.BigDecimal(p[1]) : p[1]);
            if ("applicant".equals(f[2]) || "user".equals(f[2])) concerned.add(account(p[1]).username);
        }
        JSONObject notice = new JSONObject(true);
        notice.put("workflow_id", workflowId);
        notice.put("details", details);
        for (String user : concerned) xmpp.notice(APPROVALS, user, notice.toJSONString());
        log("approval " + workflowId + " " + details + " noticed to " + concerned);
    }

    /** Adds an approval form definition; each field is "id/name/type" (type e.g. text, datetime, user, applicant). */
    public void addWorkflow(String id, String name, String... fields) {
        Store.Workflow w = new Store.Workflow(id, name);
        for (String f : fields) {
            String[] p = f.split("/", 3);
            if (p.length < 3) throw new IllegalArgumentException("workflow field is id/name/type: " + f);
            w.fields.add(p);
        }
        synchronized (store) {
            if (store.workflows.putIfAbsent(id, w) != null) throw new IllegalArgumentException("workflow exists: " + id);
        }
        log("workflow " + id + " with " + fields.length + " field(s)");
    }

    /** Shows an anti-fraud tip from now on (time = now in seconds); a null url clears it. */
    public void setFraudTip(String url, String title) {
        synchronized (store) {
            store.fraudTipTime = url == null ? 0 : System.currentTimeMillis() / 1000;
            store.fraudTipUrl = url == null ? "" : url;
            store.fraudTipTitle = url == null || title == null ? "" : title;
        }
        log(url == null ? "fraud tip cleared" : "fraud tip " + title + " " + url);
    }

    /** Adds a department of the organisation (parentId "0" = top level). */
    public void addDepartment(String id, String parentId, String name) {
        synchronized (store) {
            if (store.departments.putIfAbsent(id, new Store.Department(id, parentId, name)) != null) {
                throw new IllegalArgumentException("department exists: " + id);
            }
        }
        log("department " + id + " " + name + " under " + parentId);
    }

    /**
     * Adds a role; permissions are RoleInfo field names (allow_create_group, allow_group_send,
     * share_invitation_code, allow_delete_message, allow_remote_destroy, allow_close_receipt);
     * monthlyLimit = group messages a month as decimal text, "" = none.
     */
    public void addRole(String id, String name, String monthlyLimit, String... permissions) {
        Store.Role r = new Store.Role(id, name, monthlyLimit);
        r.permissions.addAll(Arrays.asList(permissions));
        synchronized (store) {
            if (store.roles.putIfAbsent(id, r) != null) throw new IllegalArgumentException("role exists: " + id);
        }
        log("role " + id + " " + name + " " + Arrays.toString(permissions));
    }

    /** Places the account in a department (0 = none) with a role ("" = none), as user.info reports them. */
    public void setUserPlace(String user, long departmentId, String roleId) {
        synchronized (store) {
            Store.Account a = account(user);
            a.department = departmentId;
            a.roleId = roleId == null ? "" : roleId;
            a.versionCode++;
        }
    }

    /** Makes the account a feedback (customer service) master, who sees every feedback session. */
    public void setFeedbackMaster(String user, boolean master) {
        synchronized (store) {
            account(user).feedbackMaster = master;
        }
    }

    /** Whether discovery announces the feedback (customer service) sessions (support_feedback). */
    public void setSupportFeedback(boolean on) {
        store.supportFeedback = on;
    }

    /**
     * A vote in the group by its member originator: one option when voteType is 1, else up to
     * voteType; visibility ALL, MUCOWNER_AND_ADMINISTRATOR or ONESELF (who sees the voters). It is announced in
     * the group as a muc_vote message. Returns its id.
     */
    public long addVote(String group, String originator, String subject, int voteType, String visibility, String... options) {
        long id = xmpp.iqs.votes.add(group, originator, subject, voteType, Akeychat.VisiblePersonnel.valueOf(visibility), Arrays.asList(options));
        // the vote's message in the group chat (muc_vote): {"muc_vote_id", "subject"}
        xmpp.rooms.send(group, originator, "muc_vote", JSON.toJSONString(java.util.Map.of("muc_vote_id", id, "subject", subject)));
        return id;
    }

    /** Makes a group member an admin of the group. */
    public void addGroupAdmin(String group, String user) {
        synchronized (store) {
            Store.Group g = store.group(group);
            if (g == null || !g.members.contains(user)) throw new IllegalArgumentException(user + " is no member of " + group);
            g.admins.add(user);
            store.groupChanged(g);
        }
        xmpp.rooms.versionNotice(group);
    }

    /** Files a complaint against the account, which it may cancel (complaint.cancel). */
    public void addComplaint(String user, String complaintId) {
        synchronized (store) {
            account(user);
            if (store.complaints.putIfAbsent(complaintId, new Store.Complaint(complaintId, user)) != null) {
                throw new IllegalArgumentException("complaint exists: " + complaintId);
            }
        }
        log("complaint " + complaintId + " against " + user);
    }

    /** Marks group messages for attention (or takes the mark off) and tells the members online. */
    public void markAttention(String group, boolean cancel, Long... seqNos) {
        xmpp.iqs.histories.markAttention(group, cancel, Arrays.asList(seqNos));
    }

    /** The words security.config hands the clients to filter. */
    public void setSensitiveWords(String... words) {
        synchronized (store) {
            store.sensitiveWords.clear();
            store.sensitiveWords.addAll(Arrays.asList(words));
        }
    }

    /** Announces a shutdown ("immediately" or its time) in server.status; null withdraws it. */
    public void setShutdown(String status) {
        synchronized (store) {
            store.shutdownStatus = status;
        }
        log(status == null ? "no shutdown" : "shutdown " + status);
    }

    /** The JSON object of GET /app/client_config. */
    public void setClientConfig(String json) {
        JSON.parseObject(json);
        synchronized (store) {
            store.clientConfig = json;
        }
    }

    /** The JSON object of GET /app/client_hint ({} = no hint). */
    public void setClientHint(String json) {
        JSON.parseObject(json);
        synchronized (store) {
            store.clientHint = json;
        }
    }

    /** The newest app release check_update offers to older versions; forced ones must be installed. */
    public void setRelease(String version, String url, String description, boolean forced) {
        synchronized (store) {
            store.releaseVersion = version;
            store.releaseUrl = url == null ? "" : url;
            store.releaseDescription = description == null ? "" : description;
            store.releaseForced = forced;
            store.releaseId++;
        }
        log("release " + version + (forced ? " (forced)" : ""));
    }

    /** A third-party app that may share into the app (GET /app/third_app_info). */
    public void addThirdApp(String appId, String name, String iconUrl) {
        synchronized (store) {
            store.thirdApps.put(appId, new String[]{appId, name, iconUrl == null ? "" : iconUrl});
        }
    }

    /** A red packet theme: the open button's and the background's image URLs. */
    public void addRedPacketTheme(int id, String buttonUrl, String backgroundUrl) {
        synchronized (store) {
            store.redPacketThemes.add(new String[]{Integer.toString(id), buttonUrl, backgroundUrl});
        }
    }

    private Store.Account account(String user) {
        Store.Account a = store.find(user);
        if (a == null || !a.username.equals(user)) throw new IllegalArgumentException("no account " + user);
        return a;
    }

    /** The last SMS code "sent" to this phone (or to this user's phone), as printed in the log; null if none. */
    public String lastSmsCode(String phoneOrUser) {
        return store.lastSmsCode(phoneOrUser);
    }

    /** The reports the count server got, oldest first: "path body" (statistics, discovery errors). */
    public List<String> countReports() {
        synchronized (store) {
            return new ArrayList<>(store.statistics);
        }
    }

    /** The reports of messages the assistant got, oldest first, as sent. */
    public List<String> assistantReports() {
        synchronized (store) {
            return new ArrayList<>(store.reports);
        }
    }

    /** The stanzas kept for the user while offline, oldest first, as stored. */
    public List<String> offlineMessages(String user) {
        List<String> xml = new ArrayList<>();
        for (Store.StoredMessage m : store.peekOffline(user)) xml.add(m.xml);
        return xml;
    }

    public int getXmppPort() {
        return xmpp.port();
    }

    public int getDiscoveryPort() {
        return http.discoveryPort();
    }

    public int getAppPort() {
        return http.appPort();
    }

    public String getDomain() {
        return config.domain;
    }

    public String getEnterpriseId() {
        return config.enterpriseId;
    }

    /** The private CA that signed the TLS certificate for 127.0.0.1 / localhost / imstub.local (PEM). */
    public static String getCaCertificatePem() {
        return Tls.CA_PEM;
    }

    /** Stops the log lines (SMS codes stay readable through lastSmsCode). */
    public static void setQuiet(boolean q) {
        quiet = q;
    }

    static void log(String line) {
        if (!quiet) {
            System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " [stub-server] " + line);
        }
    }
}
