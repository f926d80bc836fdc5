// Stand-in for the app's servers (not part of the app): one small server program on 127.0.0.1 holding the
// IM server (XMPP, SASL "ASIM-E"), discovery, the app server, the vendor authorization service (never
// authorizes), the count server and the file store, with the directory content the managers' IQs serve
// (channels, bots, groups, emoticons, workflows, anti-fraud tip). Started in process by tests
// (StubServer.start) or by Main.
// Wire contract: /work/notes/PROTOCOL.md.
package stubserver;

import com.alibaba.fastjson.JSON;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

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

    /** The last SMS code "sent" to this phone (or to this user's phone), as printed in the log; null if none. */
    public String lastSmsCode(String phoneOrUser) {
        return store.lastSmsCode(phoneOrUser);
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

    /** The private CA that signed the HTTPS certificate for 127.0.0.1 / localhost (PEM). */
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
