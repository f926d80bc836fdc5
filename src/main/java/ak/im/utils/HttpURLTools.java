/*
 * Builds the HTTPS clients the app uses to reach its servers, plus the TLS context its XMPP stream
 * shares. One OkHttpClient is built lazily with an EnterpriseTrustManager; the other entry points
 * derive builders from it, so they share its connection pool and TLS setup. Certificates are
 * checked against the system trust store first; only when that fails, and the peer host is in
 * enterpriseHosts or matches the current Server, is the private CA tried. Hosts must be registered
 * through initIdNodeHosts or initMainServerHosts before the handshake, or they are checked against
 * the system store alone.
 */
package ak.im.utils;

import android.text.TextUtils;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

import ak.im.module.AkeyChatX509PrivateCA;
import ak.im.module.Server;
import ak.im.sdk.manager.AccountManager;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * HTTP(S) access to the app's servers. Every host is checked against the system trust store; the
 * enterprise's own hosts (the ID-parse nodes and main server the discovery names, and the current
 * server's app and XMPP hosts) may also present certificates of the enterprise's private CA.
 * Host names are verified as usual.
 */
public class HttpURLTools {
    private static final String TAG = "HttpURLTools";
    /** Request header carrying the login access token. */
    public static final String TOKEN_HEADER = "access_token";
    /**
     * Host names with any port stripped, filled from both init methods; nothing in this class
     * removes an entry, so the set only grows.
     */
    private static final Set<String> enterpriseHosts = ConcurrentHashMap.newKeySet();
    /**
     * Built on first use by client(); volatile so the double-checked locking there sees a fully
     * built client.
     */
    private static volatile OkHttpClient baseClient;

    /**
     * Feeds the same set as initMainServerHosts, so the two calls are interchangeable.
     */
    public static void initIdNodeHosts(String host) {
        addHost(host);
    }

    public static void initMainServerHosts(String host) {
        addHost(host);
    }

    private static void addHost(String host) {
        if (!TextUtils.isEmpty(host)) {
            // Keeps only the text before the first colon, so "host:8443" is stored as "host"; a
            // string starting with a colon is stored unchanged.
            int colon = host.indexOf(':');
            enterpriseHosts.add(colon > 0 ? host.substring(0, colon) : host);
        }
    }

    /** A client for baseUrl that sends the access token with every request. */
    public static OkHttpClient.Builder getOkHttpClientBuilder(String baseUrl, String accessToken, boolean longTimeout) {
        Log.d(TAG, "client for " + baseUrl);
        // Read and write timeouts are both 120 s for long calls and 30 s otherwise; connecting is
        // capped at 15 s either way.
        long readSeconds = longTimeout ? 120 : 30;
        OkHttpClient.Builder builder = client().newBuilder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(readSeconds, TimeUnit.SECONDS)
                .writeTimeout(readSeconds, TimeUnit.SECONDS);
        if (!TextUtils.isEmpty(accessToken)) {
            // header() replaces any access_token the request already carries instead of sending it
            // twice.
            builder.addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                    .header(TOKEN_HEADER, accessToken).build()));
        }
        return builder;
    }

    /** GET url; the body, or null when the request fails or the status is not 2xx. */
    public static byte[] getBytesFromHttpsUrl(String url, int timeoutMs, String accessToken, Map<String, String> headers) {
        // callTimeout bounds the whole call, while connecting takes at most 15 s. For example,
        // timeoutMs 5000 gives a 5000 ms connect limit and 60000 gives 15000. OkHttp reads 0 as no
        // limit.
        OkHttpClient client = client().newBuilder()
                .callTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .connectTimeout(Math.min(timeoutMs, 15000), TimeUnit.MILLISECONDS)
                .build();
        Request.Builder request = new Request.Builder().url(url).get();
        if (!TextUtils.isEmpty(accessToken)) {
            request.header(TOKEN_HEADER, accessToken);
        }
        // Caller headers are applied after the token, so an entry named access_token overrides
        // accessToken.
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                request.header(e.getKey(), e.getValue());
            }
        }
        // The response is closed when the block ends, so the body is read into bytes before
        // returning.
        try (Response response = client.newCall(request.build()).execute()) {
            // A non-2xx status returns null just as a thrown exception does, so callers cannot
            // tell the two apart.
            if (!response.isSuccessful() || response.body() == null) {
                Log.w(TAG, "get " + url + " failed: " + response.code());
                return null;
            }
            return response.body().bytes();
        } catch (Exception e) {
            Log.w(TAG, "get " + url + " failed: " + e);
            return null;
        }
    }

    /** POSTs a form body; the reply text, or "conn_excp" when the server cannot be reached. */
    public static String sendHttpsPost(String url, String body) {
        RequestBody requestBody = RequestBody.create(
                MediaType.parse("application/x-www-form-urlencoded; charset=utf-8"), body == null ? "" : body);
        Request request = new Request.Builder().url(url).post(requestBody).build();
        // Any status, 4xx or 5xx included, returns the reply text as it is; only an IOException
        // yields "conn_excp", and a missing body gives "".
        try (Response response = client().newCall(request).execute()) {
            return response.body() == null ? "" : response.body().string();
        } catch (IOException e) {
            Log.w(TAG, "post " + url + " failed: " + e);
            return "conn_excp";
        }
    }

    /** A host the discovery named, or the current enterprise server's app or XMPP host or XMPP domain. */
    private static boolean isEnterpriseHost(String host) {
        // The two-argument checkServerTrusted passes null, so such checks never reach the private
        // CA.
        if (host == null) {
            return false;
        }
        if (enterpriseHosts.contains(host)) {
            return true;
        }
        // The current server is looked up on every check, so a server switch changes which hosts
        // are accepted without rebuilding the client.
        Server server = AccountManager.getInstance().getServer();
        return server != null && (host.equals(server.getAppSrvHost()) || host.equals(server.getXmppIP())
                || host.equals(server.getXmppDomain()));
    }

    private static OkHttpClient client() {
        OkHttpClient c = baseClient;
        if (c == null) {
            synchronized (HttpURLTools.class) {
                if (baseClient == null) {
                    baseClient = buildClient();
                }
                c = baseClient;
            }
        }
        return c;
    }

    private static OkHttpClient buildClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        try {
            EnterpriseTrustManager trust = new EnterpriseTrustManager();
            // The same manager is also handed to OkHttp so it can clean certificate chains with
            // it.
            builder.sslSocketFactory(sslContext(trust).getSocketFactory(), trust);
        } catch (Exception e) {
            // On failure the client keeps OkHttp's platform TLS defaults, which do not include the
            // private CA.
            Log.e(TAG, "tls setup failed, using the defaults", e);
        }
        return builder.build();
    }

    /** TLS that trusts the way the app's HTTPS does (EnterpriseTrustManager); the XMPP stream uses it too. */
    public static SSLContext sslContext() throws Exception {
        // A new trust manager is built on each call, reading the private CA again.
        return sslContext(new EnterpriseTrustManager());
    }

    private static SSLContext sslContext(X509TrustManager trust) throws Exception {
        SSLContext ssl = SSLContext.getInstance("TLS");
        // With no key managers no client certificate is offered; a null SecureRandom means the
        // default one is used.
        ssl.init(null, new TrustManager[]{trust}, null);
        return ssl;
    }

    private static X509TrustManager trustManagerFor(KeyStore keyStore) throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trust store.
        tmf.init(keyStore);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        // Null when the factory offers no X509 manager; check() then skips system trust.
        return null;
    }

    /** Trusts the enterprise's private CA (AkeyChatX509PrivateCA); null when there is none. */
    private static X509TrustManager privateCaTrustManager() throws Exception {
        List<X509Certificate> certs = AkeyChatX509PrivateCA.getCertificates();
        if (certs.isEmpty()) {
            return null;
        }
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty store that holds only the certificates added below.
        store.load(null, null);
        for (int i = 0; i < certs.size(); i++) {
            // Each certificate gets a distinct alias from its index, so none overwrites another.
            store.setCertificateEntry("private-ca-" + i, certs.get(i));
        }
        return trustManagerFor(store);
    }

    /** System trust for every host; the private CA in addition for the enterprise's own hosts. */
    private static final class EnterpriseTrustManager extends X509ExtendedTrustManager {
        private final X509TrustManager system;
        private final X509TrustManager privateCa;

        EnterpriseTrustManager() throws Exception {
            // Both managers are fixed when the trust manager is built; a private CA added later is
            // only seen by a new instance.
            this.system = trustManagerFor(null);
            this.privateCa = privateCaTrustManager();
        }

        private void check(X509Certificate[] chain, String authType, String host) throws CertificateException {
            CertificateException failure = null;
            // System trust comes first; the private CA is only consulted after the system store
            // rejects the chain.
            if (system != null) {
                try {
                    system.checkServerTrusted(chain, authType);
                    return;
                } catch (CertificateException e) {
                    failure = e;
                }
            }
            // When the private CA also rejects the chain, its exception propagates in place of the
            // system one.
            if (privateCa != null && isEnterpriseHost(host)) {
                privateCa.checkServerTrusted(chain, authType);
                return;
            }
            // failure is null only when there is no system manager; the fallback message then
            // names the host, which may be null.
            throw failure != null ? failure : new CertificateException("no trust for " + host);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            // During the handshake the session already carries the host name being connected to; a
            // plain Socket yields null and so system trust only.
            SSLSession session = socket instanceof SSLSocket ? ((SSLSocket) socket).getHandshakeSession() : null;
            check(chain, authType, session == null ? null : session.getPeerHost());
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            check(chain, authType, engine == null ? null : engine.getPeerHost());
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            check(chain, authType, null);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            // Client certificates are refused in all three overloads, since this manager only
            // judges servers.
            throw new CertificateException("client certificates are not accepted");
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            throw new CertificateException("client certificates are not accepted");
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            throw new CertificateException("client certificates are not accepted");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Only the system CAs are advertised; the private CA certificates are not listed.
            return system == null ? new X509Certificate[0] : system.getAcceptedIssuers();
        }
    }
}
