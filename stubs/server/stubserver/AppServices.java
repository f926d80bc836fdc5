// Stand-in for the app's servers (not part of the app): the app server's and oss center's paths beyond
// sign-up, reset and files - client configuration and hint, update check, network and notification help pages, feedback,
// link preview, third-party app info and the red packet wallet (stubs/server/PROTOCOL.md section 5). The
// caller is the account whose login token came as the `access_token` header.
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AppServices {
    /** An answer with its own HTTP status and content type (not the JSON envelope with status 200). */
    static final class Raw {
        final int status;
        final String type;
        final byte[] body;

        Raw(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body.getBytes(StandardCharsets.UTF_8);
        }
    }

    /** The most of a page read for a link preview. */
    static final int PAGE_LIMIT = 512 * 1024;

    private final StubServer owner;
    private final Store store;
    private final HttpClient web = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NORMAL).build();

    AppServices(StubServer owner, Store store) {
        this.owner = owner;
        this.store = store;
    }

    /** The answer of path (JSON value or Raw), or null when the path is not one of these. */
    Object answer(String path, String method, Map<String, String> p, Store.Account caller) {
        switch (path) {
            case "/app/client_config":
                synchronized (store) {
                    return JSON.parseObject(store.clientConfig);
                }
            case "/app/client_hint":
                synchronized (store) {
                    return JSON.parseObject(store.clientHint);
                }
            case "/app/check_update":
                return checkUpdate(p);
            case "/app/net_error_help":
                return new Raw(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                        + "<title>Network help</title></head><body><h1>Cannot reach the server</h1>"
                        + "<p>Server " + Xml.esc(owner.getEnterpriseId()) + " (" + Xml.esc(owner.getDomain()) + ") answers at:</p><ul>"
                        + "<li>messages: " + HttpServices.HOST + ":" + owner.getXmppPort() + " (TCP)</li>"
                        + "<li>app server: https://" + HttpServices.HOST + ":" + owner.getAppPort() + "/</li>"
                        + "<li>discovery: https://" + HttpServices.HOST + ":" + owner.getDiscoveryPort() + "/</li></ul>"
                        + "<p>Check that this device is online, that it can reach these addresses (Wi-Fi, mobile data, VPN, "
                        + "firewall), and that the date and time are right.</p></body></html>");
            case "/app/notify_check":
                return new Raw(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                        + "<title>Notifications</title></head><body><h1>Message notifications</h1><p>Server "
                        + Xml.esc(owner.getEnterpriseId()) + " (" + Xml.esc(owner.getDomain()) + ") tells this app of new messages "
                        + "while it is connected; no push service is reached from here.</p><p>Allow the app's notifications "
                        + "and background running in the system settings, and keep call and message notices on in the app.</p></body></html>");
            case "/app/feedback": {
                String content = p.getOrDefault("content", "").trim();
                if (content.isEmpty()) return answer(1, "empty feedback");
                Map<String, String> f = new LinkedHashMap<>(p);
                f.put("time", Long.toString(System.currentTimeMillis()));
                if (caller != null) f.put("account", caller.username);
                synchronized (store) {
                    store.feedbacks.add(f);
                }
                StubServer.log("feedback from " + p.get("username") + " (" + p.get("platform") + "): " + content);
                return answer(0, "");
            }
            case "/app/parse_url":
                return parseUrl(p.getOrDefault("url", "").trim());
            case "/app/third_app_info": {
                String id = p.getOrDefault("app_id", "");
                synchronized (store) {
                    String[] a = store.thirdApps.get(id);
                    if (a == null) {
                        return new Raw(404, "application/json; charset=utf-8", answer(404, "no app " + id).toJSONString());
                    }
                    JSONObject o = new JSONObject(true);
                    o.put("app_id", a[0]);
                    o.put("app_name", a[1]);
                    o.put("app_icon", a[2]);
                    return o;
                }
            }
            case "/wallet/pocket/check":
            case "/wallet/pocket/themes":
            case "/wallet/pocket/send":
            case "/wallet/pocket/receive":
                if (caller == null) return answer(401, "not signed in (no valid access_token)");
                synchronized (store) {
                    return wallet(path.substring("/wallet/pocket/".length()), p, caller.username);
                }
            default:
                return null;
        }
    }

    static JSONObject answer(int code, String description, Object... more) {
        JSONObject o = new JSONObject(true);
        o.put("return_code", code);
        o.put("description", description);
        for (int i = 0; i + 1 < more.length; i += 2) o.put((String) more[i], more[i + 1]);
        return o;
    }

    // ---------------------------------------------------------------- update check

    private JSONObject checkUpdate(Map<String, String> p) {
        String serverId = p.getOrDefault("server_id", owner.getEnterpriseId());
        if (!serverId.equalsIgnoreCase(owner.getEnterpriseId())) return answer(404, "no server " + serverId);
        String version = p.getOrDefault("version", "");
        synchronized (store) {
            boolean newer = store.releaseVersion != null && compareVersions(version, store.releaseVersion) < 0;
            return answer(0, newer ? store.releaseDescription : "", "upgrade", newer ? (store.releaseForced ? 2 : 1) : 0,
                    "target_version", newer ? store.releaseVersion : version, "url", newer ? store.releaseUrl : "",
                    "upgrade_strategy_id", newer ? store.releaseId : 0);
        }
    }

    /** Dotted versions compared part by part as numbers (a part's leading digits). */
    static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = i < pa.length ? leadingNumber(pa[i]) : 0;
            int y = i < pb.length ? leadingNumber(pb[i]) : 0;
            if (x != y) return Integer.compare(x, y);
        }
        return 0;
    }

    private static int leadingNumber(String s) {
        Matcher m = Pattern.compile("^\\d{1,9}").matcher(s.trim());
        return m.find() ? Integer.parseInt(m.group()) : 0;
    }

    // ---------------------------------------------------------------- link preview

    /** Reads the page and takes its title, picture and description from <title> and the meta tags. */
    private JSONObject parseUrl(String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) return answer(1, "not a web address: " + url);
        String html;
        try {
            HttpResponse<InputStream> r = web.send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(10))
                    .header("User-Agent", "stub-server link preview").GET().build(), HttpResponse.BodyHandlers.ofInputStream());
            try (InputStream in = r.body()) {
                if (r.statusCode() / 100 != 2) return answer(2, "page answered HTTP " + r.statusCode());
                html = new String(in.readNBytes(PAGE_LIMIT), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            return answer(2, "page not read: " + e);
        }
        String title = meta(html, "og:title");
        if (title == null) {
            Matcher m = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
            title = m.find() ? unescape(m.group(1).trim()) : "";
        }
        String description = meta(html, "og:description");
        if (description == null) description = meta(html, "description");
        String image = meta(html, "og:image");
        JSONObject article = new JSONObject(true);
        article.put("title", title);
        article.put("title_img_url", image == null ? "" : URI.create(url).resolve(image).toString());
        article.put("description", description == null ? "" : description);
        article.put("content_url", url);
        return answer(0, "", "article", article);
    }

    /** The content of <meta property|name="key" content="…">, or null. */
    private static String meta(String html, String key) {
        Matcher tag = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE).matcher(html);
        while (tag.find()) {
            String t = tag.group();
            String name = attr(t, "property");
            if (name == null) name = attr(t, "name");
            if (key.equalsIgnoreCase(name)) {
                String content = attr(t, "content");
                return content == null ? null : unescape(content);
            }
        }
        return null;
    }

    private static String attr(String tag, String name) {
        Matcher m = Pattern.compile("\\s" + name + "\\s*=\\s*(\"([^\"]*)\"|'([^']*)')", Pattern.CASE_INSENSITIVE).matcher(tag);
        return m.find() ? (m.group(2) != null ? m.group(2) : m.group(3)) : null;
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }

    // ---------------------------------------------------------------- red packet wallet

    /** An amount in yuan ("12.5") as cents, or -1 when it is not a positive amount of whole cents. */
    private static long cents(String yuan) {
        try {
            BigDecimal d = new BigDecimal(yuan.trim()).movePointRight(2);
            return d.signum() > 0 && d.stripTrailingZeros().scale() <= 0 ? d.longValueExact() : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    private static int count(String num) {
        try {
            return Integer.parseInt(num.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    private Object wallet(String op, Map<String, String> p, String user) {
        switch (op) {
            case "check": {
                long total = cents(p.getOrDefault("total", ""));
                int num = count(p.getOrDefault("num", ""));
                if (total <= 0) return answer(1, "the amount must be positive, in whole cents");
                if (num < 1) return answer(1, "a red packet has at least one share");
                if (total < num) return answer(1, "each share needs at least 0.01");
                Store.Transaction t = new Store.Transaction("t" + Store.hex(store.randomBytes(8)), user, total, num);
                store.transactions.put(t.id, t);
                JSONObject data = new JSONObject(true);
                data.put("transid", t.id);
                return answer(0, "", "data", data);
            }
            case "themes": {
                JSONArray data = new JSONArray();
                for (String[] t : store.redPacketThemes) {
                    JSONObject urls = new JSONObject(true);
                    urls.put("x1", t[1]);
                    urls.put("x3", t[2]);
                    JSONObject theme = new JSONObject(true);
                    theme.put("id", Integer.parseInt(t[0]));
                    theme.put("url", urls);
                    data.add(theme);
                }
                return answer(0, "", "data", data);
            }
            case "send": {
                Store.Transaction t = store.transactions.get(p.getOrDefault("transid", ""));
                if (t == null || !t.user.equals(user) || t.used) return answer(1, "no open payment " + p.get("transid") + " of " + user);
                if (cents(p.getOrDefault("total", "")) != t.cents || count(p.getOrDefault("num", "")) != t.num) {
                    return answer(2, "amount or number differ from the checked payment");
                }
                t.used = true;
                long[] shares = new long[t.num];
                if ("ave".equals(p.get("type"))) {
                    for (int i = 0; i < t.num; i++) shares[i] = t.cents / t.num + (i < t.cents % t.num ? 1 : 0);
                } else {
                    // random split: every share at least one cent
                    long left = t.cents - t.num;
                    java.security.SecureRandom r = new java.security.SecureRandom();
                    for (int i = 0; i < t.num; i++) {
                        long extra = i == t.num - 1 ? left : (long) (r.nextDouble() * Math.min(left, 2 * left / (t.num - i)));
                        shares[i] = 1 + extra;
                        left -= extra;
                    }
                }
                Store.Wallet w = new Store.Wallet("w" + Store.hex(store.randomBytes(8)), user, shares);
                store.wallets.put(w.id, w);
                StubServer.log("red packet " + w.id + " of " + user + ": " + t.num + " share(s), " + t.cents + " cents, "
                        + p.getOrDefault("type", "") + ", theme " + p.getOrDefault("theme", "") + ", " + p.getOrDefault("title", ""));
                return answer(0, "", "data", w.id);
            }
            default: {
                Store.Wallet w = store.wallets.get(p.getOrDefault("walletid", ""));
                if (w == null) return answer(1, "no red packet " + p.get("walletid"));
                if (w.takers.contains(user)) return answer(2, user + " already opened this red packet");
                if (w.takers.size() >= w.shares.length) return answer(3, "all shares are taken");
                long share = w.shares[w.takers.size()];
                w.takers.add(user);
                owner.redPacketTaken(w, user);
                return answer(0, "", "amount", BigDecimal.valueOf(share, 2).toPlainString());
            }
        }
    }
}
