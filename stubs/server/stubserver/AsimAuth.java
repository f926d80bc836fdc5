// Stand-in for the app's servers (not part of the app): the server side of the SASL mechanism "ASIM-E"
// as ak/smack/AKSASLMechanism expects it (wire contract: stubs/server/PROTOCOL.md section 2). A DIGEST-MD5
// (RFC 2831) challenge; the client's digest-response followed by its own comma-separated fields; success
// data = account JSON, or an error challenge result="failed-…",errorinfo="{…}" (errorinfo last).
package stubserver;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class AsimAuth {
    /** What the server answers: success data, or a challenge that ends the attempt. */
    static final class Outcome {
        final boolean success;
        final String text;
        final Store.Account account;

        Outcome(boolean success, String text, Store.Account account) {
            this.success = success;
            this.text = text;
            this.account = account;
        }
    }

    private final Store store;
    private final String realm;
    private final int minVersion;
    final String nonce;
    /** The client's app_plt and the auth_token handed out, once evaluate ran (desktop sessions). */
    String platform;
    String issuedToken;
    /** All fields of the client's response (device name, version_code, ...), once evaluate ran. */
    Map<String, String> fields = new LinkedHashMap<>();

    AsimAuth(Store store, String realm, int minVersion) {
        this.store = store;
        this.realm = realm;
        this.minVersion = minVersion;
        this.nonce = Base64.getEncoder().encodeToString(store.randomBytes(18));
    }

    String challenge() {
        return "realm=\"" + realm + "\",nonce=\"" + nonce + "\",qop=\"auth\",charset=utf-8,algorithm=md5-sess";
    }

    /** Splits key=value pairs on commas outside double quotes; quotes around a value are removed. */
    static Map<String, String> fields(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        List<String> parts = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (char c : s.toCharArray()) {
            if (c == '"') quoted = !quoted;
            if (c == ',' && !quoted) {
                parts.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        parts.add(cur.toString());
        for (String p : parts) {
            int eq = p.indexOf('=');
            if (eq <= 0) continue;
            String v = p.substring(eq + 1);
            if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
            m.putIfAbsent(p.substring(0, eq).trim(), v);
        }
        return m;
    }

    Outcome evaluate(String response) {
        Map<String, String> f = fields(response);
        fields = f;
        platform = f.get("app_plt");
        StubServer.log("ASIM-E response: user=" + f.get("username") + " auth_type=" + f.get("auth_type")
                + " send_code=" + f.get("send_code") + " resource=" + f.get("resource") + " version_code=" + f.get("version_code")
                + " login_type=" + f.get("login_type") + " loginScene=" + f.get("loginScene") + " asim-response=" + f.get("asim-response"));
        if (!"enterprise".equals(f.get("product_type")) || f.get("app_plt") == null) {
            return error(2, "failed-app-illegal", "this application is not allowed on this server", null);
        }
        if (minVersion > 0 && parseInt(f.get("version_code")) < minVersion) {
            return error(12, "failed-serverexpires", "app version " + f.get("version_code") + " is too old, the server needs " + minVersion, null);
        }
        String authcid = f.get("username");
        String key = f.containsKey("phonenumber") ? f.get("phonenumber") : f.get("akeyid");
        Store.Account acc = store.find(authcid);
        if (acc == null) acc = store.find(key);
        String authType = f.getOrDefault("auth_type", "user_pwd");
        boolean codeLogin = "phone_code".equals(authType) || "user_code".equals(authType);
        long now = System.currentTimeMillis();

        if (codeLogin) {
            String sendCode = f.get("send_code");
            String phone = acc != null ? acc.phone : ("phone_code".equals(authType) ? key : "");
            if ("send".equals(sendCode) || "reset".equals(sendCode)) {
                if (phone == null || phone.isEmpty()) return error(9, "failed-notauth", "no such account: " + key, null);
                store.newSmsCode("login", phone);
                return error(41, "failed-notauth", "verification code sent", null);
            }
            if (acc != null && acc.locked(now)) return locked(acc);
            if (acc != null && digestMatchesAny(f, acc.tokens)) return success(acc);
            String code = phone == null ? null : store.currentSmsCode("login", phone);
            if (code == null || !digestMatches(f, Store.md5Hex(code))) {
                return error(44, "failed-notauth", "wrong verification code", null);
            }
            store.dropSmsCode("login", phone);
            if (acc != null) return success(acc);
            Store.Request r = store.newRequest("signup");
            r.phone = phone;
            r.verified = true;
            JSONObject j = new JSONObject(true);
            j.put("username", "");
            j.put("register", true);
            j.put("phone", phone);
            j.put("reqid", r.id);
            StubServer.log("code login for unregistered phone " + phone + ": sign-up request " + r.id);
            return new Outcome(false, j.toJSONString(), null);
        }

        if (acc == null) return error(9, "failed-notauth", "no such account: " + (authcid != null ? authcid : key), null);
        if (acc.locked(now)) return locked(acc);
        List<String> secrets = new ArrayList<>(acc.tokens);
        String md5 = Store.md5Hex(acc.password);
        secrets.add(md5);
        secrets.add(md5.toUpperCase());
        if (digestMatchesAny(f, secrets)) {
            synchronized (store) {
                acc.wrongPasswords = 0;
            }
            return success(acc);
        }
        synchronized (store) {
            acc.wrongPasswords++;
            if (acc.wrongPasswords >= Store.MAX_WRONG_PASSWORDS) {
                acc.wrongPasswords = 0;
                acc.lockStart = now;
                acc.lockEnd = now + Store.LOCK_MS;
                StubServer.log("account " + acc.username + " locked until " + acc.lockEnd);
                return locked(acc);
            }
            return error(6, "failed-notauth", "wrong password, " + (Store.MAX_WRONG_PASSWORDS - acc.wrongPasswords)
                    + " tries left before the account is locked", null);
        }
    }

    private Outcome success(Store.Account acc) {
        JSONObject j = new JSONObject(true);
        j.put("username", acc.username);
        if (!acc.phone.isEmpty()) j.put("phone", acc.phone);
        issuedToken = store.issueToken(acc);
        j.put("auth_token", issuedToken);
        j.put("nickname", acc.nickname);
        StubServer.log("ASIM-E success for " + acc.username);
        return new Outcome(true, j.toJSONString(), acc);
    }

    private Outcome locked(Store.Account acc) {
        JSONObject extra = new JSONObject(true);
        extra.put("lockstarttime", acc.lockStart);
        extra.put("lockendtime", acc.lockEnd);
        extra.put("remark", Store.MAX_WRONG_PASSWORDS + " wrong passwords in a row");
        return error(4, "failed-accountlocked", "account " + acc.username + " is locked", extra);
    }

    private static Outcome error(int code, String result, String description, JSONObject extra) {
        JSONObject info = new JSONObject(true);
        info.put("errorcode", code);
        info.put("description", description);
        if (extra != null) info.putAll(extra);
        StubServer.log("ASIM-E refused: " + code + " " + description);
        return new Outcome(false, "result=\"" + result + "\",errorinfo=\"" + info.toJSONString() + "\"", null);
    }

    private boolean digestMatchesAny(Map<String, String> f, Iterable<String> secrets) {
        for (String s : secrets) if (digestMatches(f, s)) return true;
        return false;
    }

    /** RFC 2831 response value for the given secret, compared with the client's. */
    boolean digestMatches(Map<String, String> f, String secret) {
        String user = f.get("username");
        String cnonce = f.get("cnonce");
        String nc = f.get("nc");
        String qop = f.getOrDefault("qop", "auth");
        String uri = f.get("digest-uri");
        String resp = f.get("response");
        if (user == null || cnonce == null || nc == null || uri == null || resp == null) return false;
        if (!nonce.equals(f.get("nonce")) || !realm.equals(f.getOrDefault("realm", realm))) return false;
        byte[] inner = Store.md5((user + ":" + realm + ":" + secret).getBytes(StandardCharsets.UTF_8));
        String tail = ":" + nonce + ":" + cnonce + (f.containsKey("authzid") ? ":" + f.get("authzid") : "");
        byte[] tailBytes = tail.getBytes(StandardCharsets.UTF_8);
        byte[] a1 = new byte[inner.length + tailBytes.length];
        System.arraycopy(inner, 0, a1, 0, inner.length);
        System.arraycopy(tailBytes, 0, a1, inner.length, tailBytes.length);
        String ha1 = Store.hex(Store.md5(a1));
        String ha2 = Store.md5Hex("AUTHENTICATE:" + uri);
        String expected = Store.md5Hex(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2);
        return expected.equalsIgnoreCase(resp);
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }
}
