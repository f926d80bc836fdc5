// Stand-in for the app's servers (not part of the app): the HTTPS services - discovery (ID-parse nodes,
// /app/get_server_https), the app server (password reset, sign-up), the vendor's authorization service
// ("oss center", a licence server that never authorizes this server), the count server and the file store
// (uploads authorized by upload.token, downloads by key) (stubs/server/PROTOCOL.md sections 5 and 6); the
// app server's other paths are AppServices'.
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class HttpServices {
    static final String HOST = "127.0.0.1";
    /** The vendor authorization service's answer for a server it has not authorized. */
    static final int NOT_AUTHORIZED = 133137;
    /** The file store this server runs (Server.cloudFS). */
    static final String CLOUD_FS = "seaweedfs";
    static final String UPLOAD_PATH = "/app/upload";
    static final String FILE_PATH = "/app/file/";

    /** The header that carries the login token (HttpURLTools.TOKEN_HEADER). */
    static final String TOKEN_HEADER = "access_token";

    private final StubServer owner;
    private final Store store;
    private final AppServices more;
    private final HttpsServer discovery;
    private final HttpsServer app;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-http");
        t.setDaemon(true);
        return t;
    });

    HttpServices(StubServer owner, Store store, int discoveryPort, int appPort) throws Exception {
        this.owner = owner;
        this.store = store;
        this.more = new AppServices(owner, store);
        HttpsConfigurator tls = new HttpsConfigurator(Tls.serverContext());
        discovery = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), discoveryPort), 0);
        discovery.setHttpsConfigurator(tls);
        discovery.createContext("/", x -> serve(x, true));
        discovery.setExecutor(pool);
        app = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), appPort), 0);
        app.setHttpsConfigurator(tls);
        app.createContext("/", x -> serve(x, false));
        app.setExecutor(pool);
        discovery.start();
        app.start();
    }

    int discoveryPort() {
        return discovery.getAddress().getPort();
    }

    int appPort() {
        return app.getAddress().getPort();
    }

    String uploadUrl() {
        return "https://" + HOST + ":" + appPort() + UPLOAD_PATH;
    }

    void stop() {
        discovery.stop(0);
        app.stop(0);
        pool.shutdownNow();
    }

    private void serve(HttpExchange x, boolean isDiscovery) throws IOException {
        try {
            byte[] raw = read(x.getRequestBody());
            Map<String, String> p = params(x.getRequestURI().getRawQuery());
            String path = x.getRequestURI().getPath();
            String method = x.getRequestMethod();
            if (!isDiscovery && (path.equals(UPLOAD_PATH) || path.startsWith(FILE_PATH))) {
                StubServer.log("HTTPS " + method + " " + path + " " + p.keySet() + " " + raw.length + " bytes");
                files(x, path, method, p, raw);
                return;
            }
            String body = new String(raw, StandardCharsets.UTF_8);
            String type = x.getRequestHeaders().getFirst("Content-Type");
            if (type == null || !type.contains("json")) p.putAll(params(body));
            Store.Account caller = store.accountByToken(x.getRequestHeaders().getFirst(TOKEN_HEADER));
            StubServer.log("HTTPS " + method + " " + path + " " + p.keySet() + (caller == null ? "" : " from " + caller.username));
            Object answer = isDiscovery ? discovery(path, p, x) : app(path, method, p, body);
            if (answer == null && !isDiscovery) answer = more.answer(path, method, p, caller);
            if (answer == null) {
                respond(x, 404, "{\"return_code\":404,\"description\":\"no such path: " + path + "\"}");
            } else if (answer instanceof AppServices.Raw) {
                AppServices.Raw r = (AppServices.Raw) answer;
                x.getResponseHeaders().set("Content-Type", r.type);
                x.sendResponseHeaders(r.status, r.body.length);
                try (OutputStream o = x.getResponseBody()) {
                    o.write(r.body);
                }
            } else {
                respond(x, 200, JSON.toJSONString(answer));
            }
        } catch (Exception e) {
            StubServer.log("HTTPS handler failed: " + e);
            respond(x, 500, "{\"return_code\":500,\"description\":\"" + e.getClass().getSimpleName() + "\"}");
        }
    }

    // ---------------------------------------------------------------- discovery

    private Object discovery(String path, Map<String, String> p, HttpExchange x) {
        String nodeId = "node-" + HOST + ":" + discoveryPort();
        switch (path) {
            case "/app/id_nodes": {
                JSONArray nodes = new JSONArray();
                nodes.add(obj("id", nodeId, "ip", HOST + ":" + discoveryPort()));
                return nodes;
            }
            case "/app/detect": {
                JSONObject o = ok();
                o.put("timestamp", System.currentTimeMillis());
                return o;
            }
            case "/app/id_parse": {
                String key = p.getOrDefault("key", "");
                if (!knows(key)) return notFound(key);
                JSONObject net = obj("node_id", "main-1", "node_type", "main", "public_ip", HOST,
                        "discovery_port", Integer.toString(discoveryPort()), "net_type", "normal", "server_id", owner.getEnterpriseId());
                JSONArray nets = new JSONArray();
                nets.add(net);
                JSONObject inst = obj("searchKey", key, "server_id", owner.getEnterpriseId(), "network_type", "normal",
                        "nodeId", nodeId, "location", "cn", "geo", "",
                        "deviceIp", x.getRemoteAddress().getAddress().getHostAddress());
                inst.put("server_net_info", nets);
                JSONObject o = ok();
                o.put("status", 0);
                o.put("instance", inst);
                return o;
            }
            case "/app/get_server_https": {
                String id = p.getOrDefault("server_id", "");
                if (!knows(id)) return notFound(id);
                JSONObject o = ok();
                o.put("server", serverConfig());
                return o;
            }
            default:
                return null;
        }
    }

    /** The enterprise id, or a literal address of this server's discovery listener. */
    private boolean knows(String key) {
        String k = key.trim().toLowerCase();
        return k.equals(owner.getEnterpriseId().toLowerCase())
                || k.equals(HOST + ":" + discoveryPort()) || k.equals("localhost:" + discoveryPort())
                || (discoveryPort() == 30149 && (k.equals(HOST) || k.equals("localhost")));
    }

    private JSONObject serverConfig() {
        JSONObject s = new JSONObject(true);
        s.put("enterpriseId", owner.getEnterpriseId());
        s.put("enterpriseName", owner.getEnterpriseId());
        s.put("enterpriseLogo", "");
        s.put("xmppIP", HOST);
        s.put("xmppPort", owner.getXmppPort());
        s.put("xmppDomain", owner.getDomain());
        s.put("appSrvHost", HOST);
        s.put("appSrvPort", appPort());
        s.put("svrUrltype", "https://");
        s.put("discoverServerIP", HOST + ":" + discoveryPort());
        s.put("ossCenterHost", HOST + ":" + appPort());
        s.put("countServerUrl", "https://" + HOST + ":" + appPort() + "/count/");
        s.put("loginPageUrl", "");
        s.put("startupPageUrl", "");
        s.put("autoSwitchUI", false);
        s.put("cloudFS", CLOUD_FS);
        s.put("file_encrypt_ver", 1);
        s.put("support_feedback", store.supportFeedback);
        s.put("supportSmsService", store.smsService);
        return s;
    }

    private static JSONObject notFound(String key) {
        JSONObject o = new JSONObject(true);
        o.put("error", obj("code", 600000, "description", "no server found for " + key));
        return o;
    }

    private static JSONObject ok() {
        JSONObject o = new JSONObject(true);
        o.put("error", obj("code", -1, "description", ""));
        return o;
    }

    // ---------------------------------------------------------------- app server, oss center, count server

    private Object app(String path, String method, Map<String, String> p, String body) {
        switch (path) {
            case "/app/reset_pwd_req":
                return "GET".equals(method) ? answer(0, "", "reqid", store.newRequest("reset").id) : resetSend(p);
            case "/app/reset_pwd_verify":
                return verify("reset", p);
            case "/app/reset_pwd_submit":
                return resetSubmit(p);
            case "/app/signup_req":
                return signUpRequest(p);
            case "/app/signup_verify":
                return verify("signup", p);
            case "/app/signup_submit":
                return signUpSubmit(p);
            case "/app/get_auth_info":
                return answer(NOT_AUTHORIZED, "server " + p.getOrDefault("xmpp_server", "") + " of enterprise "
                        + p.getOrDefault("enterprise_id", "") + " is not authorized by the authorization service");
            case "/count/statistics":
            case "/count/discover_error": {
                String entry = path.endsWith("statistics") ? JSON.toJSONString(p) : body;
                synchronized (store) {
                    store.statistics.add(path + " " + entry);
                }
                return obj("returnCode", 200, "description", "stored report " + store.statistics.size());
            }
            default:
                return null;
        }
    }

    private JSONObject resetSend(Map<String, String> p) {
        Store.Request r = store.request(p.get("reqid"), "reset");
        if (r == null) return answer(1, "unknown request id");
        String phone = p.getOrDefault("phonenumber", "");
        if (store.findByPhone(phone) == null) return answer(65544, "user is not registered");
        r.phone = phone;
        r.verified = false;
        store.newSmsCode("reset", phone);
        return answer(0, "verification code sent");
    }

    private JSONObject verify(String kind, Map<String, String> p) {
        Store.Request r = store.request(p.get("reqid"), kind);
        if (r == null) return answer(1, "unknown request id");
        if (!store.checkSmsCode(kind, r.phone, p.get("smscode"))) return answer(3, "wrong or expired verification code");
        r.verified = true;
        store.dropSmsCode(kind, r.phone);
        return answer(0, "");
    }

    private JSONObject resetSubmit(Map<String, String> p) {
        Store.Request r = store.request(p.get("reqid"), "reset");
        if (r == null) return answer(1, "unknown request id");
        if (!r.verified) {
            if (!store.checkSmsCode("reset", r.phone, p.get("smscode"))) return answer(3, "wrong or expired verification code");
            store.dropSmsCode("reset", r.phone);
        }
        String pwd = p.getOrDefault("password", "");
        if (pwd.isEmpty()) return answer(7, "empty password");
        Store.Account a = store.findByPhone(r.phone);
        if (a == null) return answer(65544, "user is not registered");
        store.setPassword(a, pwd);
        store.dropRequest(r);
        StubServer.log("password of " + a.username + " reset");
        owner.endSessions(a.username, "PASSWORDCHANGE", "The password of this account has been reset");
        return answer(0, "");
    }

    private JSONObject signUpRequest(Map<String, String> p) {
        String phone = p.getOrDefault("phonenumber", "").trim();
        if (phone.isEmpty()) return answer(8, "missing phone number");
        if (store.findByPhone(phone) != null) return answer(4, "phone already registered");
        Store.Request r = store.newRequest("signup");
        r.phone = phone;
        store.newSmsCode("signup", phone);
        return answer(0, "", "reqid", r.id, "phone", phone);
    }

    private JSONObject signUpSubmit(Map<String, String> p) {
        Store.Request r = store.request(p.get("reqid"), "signup");
        if (r == null) return answer(1, "unknown request id");
        if (!r.verified) return answer(2, "request not verified");
        String pwd = p.getOrDefault("password", "");
        if (pwd.isEmpty()) return answer(7, "empty password");
        String user = p.getOrDefault("username", "").trim();
        if (user.isEmpty()) user = "u" + Store.normalizePhone(r.phone).replaceAll("[^0-9]", "");
        Store.Account a;
        try {
            a = store.addAccount(user, pwd, r.phone);
        } catch (IllegalArgumentException e) {
            return answer(5, e.getMessage());
        }
        String nick = p.getOrDefault("nickname", "").trim();
        if (!nick.isEmpty()) a.nickname = nick;
        for (String k : new String[]{"keydata", "sn", "email", "wechat_nickname", "bds_id", "thuraya_id", "whatsapp_id"}) {
            if (p.containsKey(k)) a.profile.put(k, p.get(k));
        }
        store.dropRequest(r);
        StubServer.log("signed up " + a.username + " with phone " + a.phone);
        return answer(0, "", "username", a.username, "phone", a.phone);
    }

    // ---------------------------------------------------------------- file store

    /**
     * POST UPLOAD_PATH?token=T[&key=K], body = the file's bytes: stores them under K (default: the fid
     * reserved for T). GET FILE_PATH + key: the stored bytes. Errors carry their HTTP status.
     */
    private void files(HttpExchange x, String path, String method, Map<String, String> p, byte[] data) throws IOException {
        if (path.startsWith(FILE_PATH) && "GET".equals(method)) {
            String key = path.substring(FILE_PATH.length());
            Store.StoredFile f = store.file(key);
            if (f == null) {
                respond(x, 404, JSON.toJSONString(answer(404, "no file " + key)));
                return;
            }
            x.getResponseHeaders().set("Content-Type", "application/octet-stream");
            x.sendResponseHeaders(200, f.data.length == 0 ? -1 : f.data.length);
            try (OutputStream o = x.getResponseBody()) {
                o.write(f.data);
            }
            return;
        }
        if (!path.equals(UPLOAD_PATH) || !"POST".equals(method)) {
            respond(x, 404, JSON.toJSONString(answer(404, "no such path: " + method + " " + path)));
            return;
        }
        JSONObject a;
        synchronized (store) {
            Store.UploadGrant g = store.grant(p.get("token"));
            String key = p.getOrDefault("key", "").trim();
            if (key.isEmpty() && g != null && g.fid != null) key = g.fid;
            Store.UploadGrant reserved = store.grantOfFid(key);
            Store.StoredFile old = store.file(key);
            if (g == null) {
                a = answer(401, "unknown or expired upload token");
            } else if (key.isEmpty()) {
                a = answer(400, "no key");
            } else if (reserved != null && reserved != g || old != null && !old.owner.equals(g.user)) {
                a = answer(403, "key " + key + " belongs to another upload");
            } else {
                store.putFile(key, new Store.StoredFile(g.user, data));
                StubServer.log("stored " + key + " (" + data.length + " bytes) for " + g.user);
                a = answer(0, "", "key", key, "size", data.length);
            }
        }
        int code = a.getIntValue("return_code");
        respond(x, code == 0 ? 200 : code, JSON.toJSONString(a));
    }

    private static JSONObject answer(int code, String description, Object... more) {
        JSONObject o = obj("return_code", code, "description", description);
        for (int i = 0; i + 1 < more.length; i += 2) o.put((String) more[i], more[i + 1]);
        return o;
    }

    // ---------------------------------------------------------------- plumbing

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i + 1 < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private static Map<String, String> params(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        in.transferTo(bo);
        return bo.toByteArray();
    }

    private static void respond(HttpExchange x, int status, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(status, b.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(b);
        }
    }
}
