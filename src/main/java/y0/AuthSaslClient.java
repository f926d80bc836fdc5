/*
 * evaluateChallenge answers the first challenge only. It parses the directive list, checks the
 * nonce and qop, and asks the handler for the name and password. It then builds the
 * digest-response from MD5 hashes written as lowercase hex. The answered flag makes every later
 * call return an empty array, so one instance serves one authentication.
 */
package y0;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.SaslException;

import ak.im.utils.Log;

/**
 * The client side of RFC 2831 DIGEST-MD5 (qop "auth", md5-sess): the server's challenge
 * (realm, nonce, qop, charset, algorithm) is answered with a digest-response built from the name
 * and password the handler supplies. Later challenges (e.g. rspauth) get an empty answer.
 */
public class AuthSaslClient {
    private static final String TAG = "AuthSaslClient";
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private final String authenticationId;
    private final String digestUri;
    private final String authzid;
    private final AuthCallbackHandler handler;
    /**
     * Set only once a response is fully built, so a challenge that throws can be retried on the
     * same instance.
     */
    private boolean answered;

    AuthSaslClient(String authenticationId, String digestUri, String authzid, AuthCallbackHandler handler) {
        this.authenticationId = authenticationId;
        this.digestUri = digestUri;
        this.authzid = authzid;
        this.handler = handler;
    }

    public byte[] evaluateChallenge(byte[] challenge) throws SaslException {
        if (answered) {
            return new byte[0];
        }
        Map<String, String> d = parse(new String(challenge, StandardCharsets.UTF_8));
        String nonce = d.get("nonce");
        // A missing realm becomes the empty string, which then enters the A1 hash and appears as
        // realm="" in the answer.
        String realm = d.containsKey("realm") ? d.get("realm") : "";
        String qop = d.containsKey("qop") ? d.get("qop") : "auth";
        if (nonce == null) {
            throw new SaslException("digest challenge without nonce");
        }
        // The qop list is compared as a comma-bounded string. For example, "auth-int, auth"
        // becomes ",auth-int,auth," and matches ",auth,", while "auth-int" alone does not.
        if (!("," + qop.replace(" ", "") + ",").contains(",auth,")) {
            throw new SaslException("server offers no qop auth: " + qop);
        }
        AuthNameCallback name = new AuthNameCallback(authenticationId);
        AuthPasswordCallback password = new AuthPasswordCallback();
        try {
            // The name callback is preset with authenticationId; if the handler leaves the name
            // null, the user falls back to that id.
            handler.handle(new AuthCallback[]{name, password});
        } catch (Exception e) {
            throw new SaslException("credentials not available", e);
        }
        String user = name.getName() != null ? name.getName() : authenticationId;
        char[] pw = password.getPassword();
        if (pw == null) {
            throw new SaslException("no password");
        }
        // A fresh 16-byte random cnonce, written as 32 hex chars, is drawn for each response. nc
        // stays 00000001 because each instance answers only once.
        byte[] rnd = new byte[16];
        new SecureRandom().nextBytes(rnd);
        String cnonce = hex(rnd);
        String nc = "00000001";
        try {
            // For md5-sess, A1 is the raw 16-byte MD5 of user:realm:password followed by
            // :nonce:cnonce and, if present, :authzid. The bytes are therefore joined by array
            // copy rather than as hex text.
            byte[] inner = md5((user + ":" + realm + ":" + new String(pw)).getBytes(StandardCharsets.UTF_8));
            String tail = ":" + nonce + ":" + cnonce + (authzid != null ? ":" + authzid : "");
            byte[] tailBytes = tail.getBytes(StandardCharsets.UTF_8);
            byte[] a1 = new byte[inner.length + tailBytes.length];
            System.arraycopy(inner, 0, a1, 0, inner.length);
            System.arraycopy(tailBytes, 0, a1, inner.length, tailBytes.length);
            String ha1 = hex(md5(a1));
            // A2 is "AUTHENTICATE:" plus the digest-uri; qop auth adds no body hash.
            String ha2 = hex(md5(("AUTHENTICATE:" + digestUri).getBytes(StandardCharsets.UTF_8)));
            String response = hex(md5((ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2)
                    .getBytes(StandardCharsets.UTF_8)));
            StringBuilder out = new StringBuilder()
                    .append("charset=utf-8,username=\"").append(user)
                    .append("\",realm=\"").append(realm)
                    .append("\",nonce=\"").append(nonce)
                    .append("\",nc=").append(nc)
                    .append(",cnonce=\"").append(cnonce)
                    .append("\",digest-uri=\"").append(digestUri)
                    .append("\",maxbuf=65536,response=").append(response)
                    .append(",qop=auth");
            if (authzid != null) {
                out.append(",authzid=\"").append(authzid).append('"');
            }
            answered = true;
            Log.d(TAG, "digest response built for " + user);
            return out.toString().getBytes(StandardCharsets.UTF_8);
        } catch (NoSuchAlgorithmException e) {
            throw new SaslException("MD5 missing", e);
        }
    }

    /** key=value pairs split on commas outside quotes; quotes removed. */
    private static Map<String, String> parse(String s) {
        Map<String, String> map = new HashMap<>();
        StringBuilder token = new StringBuilder();
        boolean quoted = false;
        // The loop runs one step past the end with an added comma, so the last pair is stored even
        // though the input has no trailing comma.
        for (int i = 0; i <= s.length(); i++) {
            char c = i < s.length() ? s.charAt(i) : ',';
            // Quote marks only toggle the quoted state and are dropped, so nonce="abc,def" yields
            // abc,def with its comma kept.
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                int eq = token.indexOf("=");
                // Pieces with no '=', or with '=' first, are skipped; a repeated key keeps its
                // last value.
                if (eq > 0) {
                    map.put(token.substring(0, eq).trim(), token.substring(eq + 1).trim());
                }
                token.setLength(0);
            } else {
                token.append(c);
            }
        }
        return map;
    }

    private static byte[] md5(byte[] in) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("MD5").digest(in);
    }

    private static String hex(byte[] b) {
        char[] out = new char[b.length * 2];
        for (int i = 0; i < b.length; i++) {
            // Each byte gives its high nibble, then its low nibble, each masked to 0–15 so that
            // negative bytes index correctly; for example, 0xA5 becomes "a5".
            out[2 * i] = HEX[(b[i] >> 4) & 0xf];
            out[2 * i + 1] = HEX[b[i] & 0xf];
        }
        return new String(out);
    }

    /**
     * These private types let the handler's array use the AuthCallback type while keeping the
     * standard NameCallback and PasswordCallback accessors.
     */
    private static final class AuthNameCallback extends NameCallback implements AuthCallback {
        AuthNameCallback(String defaultName) {
            super("authentication id: ", defaultName);
        }
    }

    private static final class AuthPasswordCallback extends PasswordCallback implements AuthCallback {
        AuthPasswordCallback() {
            super("password: ", false);
        }
    }
}
