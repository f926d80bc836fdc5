// Stand-in for the app's servers (not part of the app): the IM server over TCP as Smack 4.3.5
// (XMPPTCPConnection, security mode required) expects it: stream and features, STARTTLS (offered, not
// required), SASL "ASIM-E", resource binding, session, presence, single-chat routing with per-session seq
// numbers, server receipts, offline queues, and the protobuf IQs of stubs/server/PROTOCOL.md sections 3 and 4.
package stubserver;

import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLSocket;

final class XmppServer {
    static final String NS_CLIENT = "jabber:client";
    static final String NS_STREAM = "http://etherx.jabber.org/streams";
    static final String NS_TLS = "urn:ietf:params:xml:ns:xmpp-tls";
    static final String NS_SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
    static final String NS_BIND = "urn:ietf:params:xml:ns:xmpp-bind";
    static final String NS_SESSION = "urn:ietf:params:xml:ns:xmpp-session";
    static final String NS_STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
    static final String NS_PROPS = "http://www.jivesoftware.com/xmlns/xmpp/properties";
    static final String NS_RECEIPT = "akeychat:receipt";
    static final String IQ_PREFIX = "akeychat:iq:";

    final Store store;
    final String domain;
    final int minVersion;
    final IqHandlers iqs;
    final Rooms rooms = new Rooms(this);
    /** Where the app server takes uploads (set once the HTTPS services listen). */
    volatile String uploadUrl;
    private final ServerSocket serverSocket;
    private final Map<String, Conn> online = new ConcurrentHashMap<>();
    private final List<Conn> all = new ArrayList<>();
    private final AtomicLong ids = new AtomicLong();
    private volatile boolean running = true;

    XmppServer(Store store, String domain, int port, int minVersion) throws IOException {
        this.store = store;
        this.domain = domain;
        this.minVersion = minVersion;
        this.iqs = new IqHandlers(this);
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread t = new Thread(this::acceptLoop, "stub-xmpp-accept");
        t.setDaemon(true);
        t.start();
    }

    int port() {
        return serverSocket.getLocalPort();
    }

    void stop() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        synchronized (all) {
            for (Conn c : new ArrayList<>(all)) c.close();
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = serverSocket.accept();
                Conn c = new Conn(s);
                synchronized (all) {
                    all.add(c);
                }
                Thread t = new Thread(c::run, "stub-xmpp-" + s.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running) StubServer.log("xmpp accept failed: " + e);
            }
        }
    }

    String newId() {
        return "s" + ids.incrementAndGet();
    }

    /** Bound connections of a user. */
    List<Conn> connections(String user) {
        List<Conn> l = new ArrayList<>();
        for (Conn c : online.values()) if (c.user.equals(user)) l.add(c);
        return l;
    }

    /** Online connections of a user that have sent an available presence. */
    List<Conn> available(String user) {
        List<Conn> l = new ArrayList<>();
        for (Conn c : online.values()) if (c.user.equals(user) && c.available) l.add(c);
        return l;
    }

    static String bare(String jid) {
        if (jid == null) return null;
        int slash = jid.indexOf('/');
        return slash < 0 ? jid : jid.substring(0, slash);
    }

    static String local(String jid) {
        String b = bare(jid);
        int at = b == null ? -1 : b.indexOf('@');
        return at < 0 ? null : b.substring(0, at);
    }

    static Xml stanzaError(Xml stanza, String type, String condition) {
        Xml err = new Xml(stanza.name, NS_CLIENT);
        err.attrs.putAll(stanza.attrs);
        err.attr("type", "error").attr("to", stanza.attr("from")).attr("from", stanza.attr("to"));
        err.children.addAll(stanza.children);
        err.add(new Xml("error", NS_CLIENT).attr("type", type).add(new Xml(condition, NS_STANZAS)));
        return err;
    }

    /** One client stream. */
    final class Conn {
        Socket socket;
        private Writer out;
        private Reader in;
        private AsimAuth auth;
        String user;
        String resource;
        String fullJid;
        /** The login's app_plt and auth_token (desktop sessions, section 4), and all its SASL fields. */
        String platform;
        String token;
        Map<String, String> login = new java.util.HashMap<>();
        /** security.mode.set of this resource. */
        volatile boolean securityMode;
        volatile boolean available;
        private boolean closed;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            this.in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
        }

        void send(String xml) {
            synchronized (out) {
                if (closed) return;
                try {
                    out.write(xml);
                    out.flush();
                } catch (IOException e) {
                    close();
                }
            }
        }

        void send(Xml x) {
            send(x.toXml());
        }

        void close() {
            synchronized (out) {
                if (closed) return;
                closed = true;
                try {
                    out.write("</stream:stream>");
                    out.flush();
                } catch (IOException ignored) {
                }
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        void run() {
            try {
                XmlPullParser p = openStream();
                while (p != null) {
                    int t = p.next();
                    if (t == XmlPullParser.END_DOCUMENT) break;
                    if (t == XmlPullParser.END_TAG && "stream".equals(p.getName())) break;
                    if (t != XmlPullParser.START_TAG) continue;
                    Xml x = Xml.parse(p);
                    if (NS_TLS.equals(x.ns) && user == null && !(socket instanceof SSLSocket)) {
                        startTls();
                        p = openStream();
                    } else if (NS_SASL.equals(x.ns)) {
                        if (handleSasl(x)) p = openStream();
                    } else if (user == null) {
                        send("<stream:error><not-authorized xmlns=\"urn:ietf:params:xml:ns:xmpp-streams\"/></stream:error>");
                        break;
                    } else if (fullJid == null && !"iq".equals(x.name)) {
                        continue;
                    } else if ("iq".equals(x.name)) {
                        handleIq(x);
                    } else if ("message".equals(x.name)) {
                        handleMessage(x);
                    } else if ("presence".equals(x.name)) {
                        handlePresence(x);
                    }
                }
            } catch (Exception e) {
                if (!closed && running) StubServer.log("xmpp stream of " + fullJid + " ended: " + e);
            } finally {
                goOffline();
                close();
                synchronized (all) {
                    all.remove(this);
                }
            }
        }

        /** Reads the client's stream header and answers with ours and the features of the current state. */
        private XmlPullParser openStream() throws Exception {
            XmlPullParser p = PacketParserUtils.newXmppParser(in);
            int t;
            do {
                t = p.next();
                if (t == XmlPullParser.END_DOCUMENT) return null;
            } while (t != XmlPullParser.START_TAG);
            if (!"stream".equals(p.getName())) throw new IOException("expected stream header, got " + p.getName());
            String to = p.getAttributeValue(null, "to");
            if (to != null && !to.equals(domain)) {
                send("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='" + NS_STREAM
                        + "' from='" + domain + "' version='1.0'><stream:error><host-unknown xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error>");
                throw new IOException("unknown host " + to);
            }
            StringBuilder sb = new StringBuilder("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='")
                    .append(NS_STREAM).append("' from='").append(domain).append("' id='").append(newId())
                    .append("' version='1.0' xml:lang='en'><stream:features>");
            if (user == null) {
                auth = new AsimAuth(store, domain, minVersion);
                if (!(socket instanceof SSLSocket)) sb.append("<starttls xmlns='").append(NS_TLS).append("'/>");
                sb.append("<mechanisms xmlns='").append(NS_SASL).append("'><mechanism>ASIM-E</mechanism></mechanisms>");
            } else {
                sb.append("<bind xmlns='").append(NS_BIND).append("'/><session xmlns='").append(NS_SESSION).append("'><optional/></session>");
            }
            send(sb.append("</stream:features>").toString());
            return p;
        }

        /** Answers starttls with proceed; the stream goes on over TLS (the client restarts it). */
        private void startTls() throws Exception {
            send("<proceed xmlns='" + NS_TLS + "'/>");
            SSLSocket tls = (SSLSocket) Tls.serverContext().getSocketFactory().createSocket(socket, null, socket.getPort(), true);
            tls.setUseClientMode(false);
            socket = tls;
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
        }

        /** Returns true when authentication succeeded and the client restarts its stream. */
        private boolean handleSasl(Xml x) {
            String failure = "<failure xmlns='" + NS_SASL + "'>";
            if ("auth".equals(x.name)) {
                if (user != null || !"ASIM-E".equals(x.attr("mechanism"))) {
                    send(failure + "<invalid-mechanism/></failure>");
                    return false;
                }
                send("<challenge xmlns='" + NS_SASL + "'>" + b64(auth.challenge()) + "</challenge>");
            } else if ("response".equals(x.name)) {
                if (auth == null || user != null) {
                    send(failure + "<not-authorized/></failure>");
                    return false;
                }
                String text = new String(Base64.getDecoder().decode(x.text().trim()), StandardCharsets.UTF_8);
                AsimAuth.Outcome o = auth.evaluate(text);
                platform = auth.platform;
                token = auth.issuedToken;
                login = auth.fields;
                auth = null;
                if (o.success) {
                    user = o.account.username;
                    send("<success xmlns='" + NS_SASL + "'>" + b64(o.text) + "</success>");
                    return true;
                }
                send("<challenge xmlns='" + NS_SASL + "'>" + b64(o.text) + "</challenge>");
            } else if ("abort".equals(x.name)) {
                auth = null;
                send(failure + "<aborted/></failure>");
            }
            return false;
        }

        /** A desktop client's stream: any platform but the mobile ones. */
        boolean desktop() {
            return platform != null && !platform.equalsIgnoreCase("Android") && !platform.equalsIgnoreCase("iOS");
        }

        /** Ends this stream from the server side (a deleted desktop session). */
        void kick(String reason) {
            end("policy-violation", "KICK", reason);
        }

        /** Ends this stream with a stream error stating why: a SessionEndReason name (PROTOCOL.md section 1). */
        void end(String condition, String reason, String text) {
            send("<stream:error><" + condition + " xmlns='urn:ietf:params:xml:ns:xmpp-streams'/><text xmlns='urn:ietf:params:xml:ns:xmpp-streams'>"
                    + Xml.esc(text) + "</text><session-end xmlns='akeychat:session'>" + reason + "</session-end></stream:error>");
            close();
        }

        private void handleIq(Xml iq) {
            String type = iq.attr("type");
            String to = iq.attr("to");
            iq.attr("from", fullJid);
            if (to != null && !to.equals(domain) && !to.equals(user + "@" + domain) && to.contains("/")) {
                Conn target = online.get(to);
                if (target != null) target.send(iq);
                else if ("get".equals(type) || "set".equals(type)) send(stanzaError(iq, "cancel", "service-unavailable"));
                return;
            }
            if (!"get".equals(type) && !"set".equals(type)) return;
            Xml q = iq.firstChild();
            if (fullJid == null && (q == null || !NS_BIND.equals(q.ns))) {
                send(stanzaError(iq, "auth", "not-authorized"));
                return;
            }
            Xml answer;
            try {
                answer = q == null ? null : iqs.answer(this, iq, q);
            } catch (Exception e) {
                StubServer.log("bad iq from " + fullJid + ": " + e);
                send(stanzaError(iq, "modify", "bad-request"));
                return;
            }
            if (answer == null) {
                send(stanzaError(iq, "cancel", "feature-not-implemented"));
                return;
            }
            Xml result = new Xml("iq", NS_CLIENT).attr("type", "result").attr("id", iq.attr("id"))
                    .attr("from", to == null ? null : to).attr("to", fullJid);
            if (answer != IqHandlers.EMPTY) result.add(answer);
            send(result);
        }

        /** Resource binding; a second stream with the same full JID replaces the first. */
        Xml bind(String wanted) {
            resource = wanted == null || wanted.isEmpty() ? "r" + newId() : wanted;
            fullJid = user + "@" + domain + "/" + resource;
            Conn old = online.put(fullJid, this);
            if (old != null && old != this) {
                old.fullJid = null;
                old.end("conflict", "KICK", "This account has signed in again on this device");
            }
            store.recordDevice(user, resource, login.get("app_device_name"), socket.getInetAddress().getHostAddress(),
                    login.get("version_code"));
            StubServer.log("bound " + fullJid);
            return new Xml("bind", NS_BIND).add(new Xml("jid", NS_BIND).add(fullJid));
        }

        private void handleMessage(Xml m) {
            String to = m.attr("to");
            m.attr("from", fullJid);
            Xml receipt = m.child("received", NS_RECEIPT);
            Xml read = m.child("read", NS_RECEIPT);
            if (to != null && to.equals("serverreceipts." + domain)) {
                if (receipt != null && receipt.attr("id") != null) store.markReceived(user, receipt.attr("id"));
                for (Object c : m.children) if (c instanceof Xml && NS_RECEIPT.equals(((Xml) c).ns) && (Receipts.handle(XmppServer.this, user, (Xml) c)
                        || RoomNotices.handle(XmppServer.this, user, (Xml) c))) return;
                if (read != null && read.attr("session") != null) {
                    List<String> ids = new ArrayList<>();
                    for (Xml item : read.elements("item")) if (item.attr("id") != null) ids.add(item.attr("id"));
                    int n = store.markRead(user, read.attr("session"), ids);
                    StubServer.log(user + " read " + n + " of " + ids.size() + " message(s) of " + read.attr("session"));
                }
                return;
            }
            if (rooms.isRoom(to)) {
                rooms.message(this, m);
                return;
            }
            if (Receipts.relay(XmppServer.this, this, m)) return;
            String peer = local(to);
            if (to == null || !domain.equals(bare(to).substring(bare(to).indexOf('@') + 1)) || "error".equals(m.attr("type"))) {
                if (!"error".equals(m.attr("type"))) send(stanzaError(m, "cancel", "service-unavailable"));
                return;
            }
            Store.Account peerAccount = store.find(peer);
            if (peerAccount == null || !peerAccount.username.equals(peer)) {
                send(stanzaError(m, "cancel", "item-not-found"));
                return;
            }
            Store.ChatSession s = store.session(user, peer);
            Store.StoredMessage sm;
            synchronized (store) {
                long seq = store.nextSeq(s);
                long now = System.currentTimeMillis();
                setProperty(m, "message.prop.seqNo", Long.toString(seq));
                setProperty(m, "message.prop.timestamp", Long.toString(now));
                String uid = m.attr("id") != null ? m.attr("id") : newId();
                m.attr("id", uid);
                m.attr("to", peer + "@" + domain);
                Xml body = m.child("body", null);
                sm = new Store.StoredMessage(seq, uid, user, peer, m.toXml(), now, properties(m), body == null ? "" : body.text());
                store.append(s, sm);
            }
            List<Conn> targets = available(peer);
            if (peer.equals(user)) {
                // the own (cloud) session: only the sender's other resources get it
                targets.remove(this);
            } else if (targets.isEmpty()) {
                store.queueOffline(peer, sm);
            }
            for (Conn c : targets) c.send(sm.xml);
            if (!peer.equals(user)) for (Conn c : available(user)) if (c != this) c.send(sm.xml);
            send(new Xml("message", NS_CLIENT).attr("from", "serverreceipts." + domain).attr("to", fullJid).attr("id", newId())
                    .add(new Xml("received", NS_RECEIPT).attr("id", sm.uniqueId).attr("seqno", Long.toString(sm.seq))
                            .attr("timestamp", Long.toString(sm.timestamp)).attr("session", s.id).attr("with", peer + "@" + domain)));
        }

        private void handlePresence(Xml p) {
            String type = p.attr("type");
            String to = p.attr("to");
            p.attr("from", fullJid);
            if (to != null) {
                if (rooms.isRoom(to)) rooms.presence(this, p);
                return;
            }
            if (type != null && !"unavailable".equals(type)) return;
            boolean wasAvailable = available;
            available = type == null;
            for (Store.Account a : store.accounts()) {
                if (a.username.equals(user)) continue;
                for (Conn c : available(a.username)) {
                    p.attr("to", c.fullJid);
                    c.send(p);
                }
            }
            if (available && !wasAvailable) {
                for (Conn c : online.values()) {
                    if (c.available && !c.user.equals(user)) {
                        send(new Xml("presence", NS_CLIENT).attr("from", c.fullJid).attr("to", fullJid));
                    }
                }
                for (Store.StoredMessage sm : store.takeOffline(user)) send(sm.xml);
            }
        }

        private void goOffline() {
            if (fullJid == null || online.get(fullJid) != this) return;
            online.remove(fullJid);
            if (available) {
                available = false;
                Xml p = new Xml("presence", NS_CLIENT).attr("type", "unavailable").attr("from", fullJid);
                for (Conn c : online.values()) {
                    if (c.available && !c.user.equals(user)) c.send(p.attr("to", c.fullJid));
                }
            }
            StubServer.log("unbound " + fullJid);
        }
    }

    /** The stanza's Jive properties, name -> value text. */
    static Map<String, String> properties(Xml stanza) {
        Map<String, String> m = new java.util.LinkedHashMap<>();
        Xml props = stanza.child("properties", NS_PROPS);
        if (props == null) return m;
        for (Xml prop : props.elements("property")) {
            Xml n = prop.child("name", null);
            Xml v = prop.child("value", null);
            if (n != null) m.put(n.text(), v == null ? "" : v.text());
        }
        return m;
    }

    /** Sends a server presence `<presence from=D><akeychat xmlns=ns>BASE64(data)</akeychat></presence>` to one resource. */
    void sendServerPresence(Conn c, String ns, com.google.protobuf.MessageLite data) {
        c.send(new Xml("presence", NS_CLIENT).attr("from", domain).attr("to", c.fullJid)
                .add(new Xml("akeychat", ns).add(Base64.getEncoder().encodeToString(data.toByteArray()))));
    }

    /**
     * A notice (message.prop.type.notification) of the server account from to the user: kept with the next seq
     * in their session with it and sent to the user's available resources (notification_workflow's session syncs as NotificationChat).
     */
    void notice(String from, String user, String body) {
        Store.ChatSession s = store.session(user, from);
        Store.StoredMessage sm;
        synchronized (store) {
            long seq = store.nextSeq(s);
            long now = System.currentTimeMillis();
            String id = "n" + newId();
            Xml m = new Xml("message", NS_CLIENT).attr("type", "chat").attr("id", id).attr("from", from + "@" + domain)
                    .attr("to", user + "@" + domain).add(new Xml("body", NS_CLIENT).add(body));
            String[][] props = {{"message.prop.id", id}, {"message.prop.type", "message.prop.type.notification"},
                    {"message.prop.security", "plain"}, {"message.prop.seqNo", Long.toString(seq)}, {"message.prop.timestamp", Long.toString(now)}};
            for (String[] p : props) setProperty(m, p[0], p[1]);
            sm = new Store.StoredMessage(seq, id, from, user, m.toXml(), now, properties(m), body);
            store.append(s, sm);
        }
        for (Conn c : available(user)) c.send(sm.xml);
    }

    /** Sets a Jive property (type string), adding the properties element when the stanza has none. */
    static void setProperty(Xml stanza, String name, String value) {
        Xml props = stanza.child("properties", NS_PROPS);
        if (props == null) {
            props = new Xml("properties", NS_PROPS);
            stanza.add(props);
        }
        for (Xml prop : props.elements("property")) {
            Xml n = prop.child("name", null);
            if (n != null && name.equals(n.text())) {
                props.children.remove(prop);
                break;
            }
        }
        props.add(new Xml("property", NS_PROPS).add(new Xml("name", NS_PROPS).add(name))
                .add(new Xml("value", NS_PROPS).attr("type", "string").add(value)));
    }

    static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }
}
