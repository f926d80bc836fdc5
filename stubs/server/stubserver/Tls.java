// Stand-in for the app's servers (not part of the app): TLS identity of the stand-in's HTTPS listeners.
// A private CA ("Stand-in private CA") signed the certificate for 127.0.0.1 / localhost; the app trusts
// that CA the way it trusts its own private CA. Keys made once with openssl for this stand-in only.
package stubserver;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class Tls {
    /** Certificate of the private CA the app trusts. */
    static final String CA_PEM = ""
            + "-----BEGIN CERTIFICATE-----\n"
            + "MIIBpDCCAUmgAwIBAgIUWYqV++9B0ODD2Sw+q2LAjUWG8bowCgYIKoZIzj0EAwIw\n"
            + "HjEcMBoGA1UEAwwTU3RhbmQtaW4gcHJpdmF0ZSBDQTAgFw0yNjEyMTUxMzAyNDNa\n"
            + "GA8yMDU2MTIwNzEzMDI0M1owHjEcMBoGA1UEAwwTU3RhbmQtaW4gcHJpdmF0ZSBD\n"
            + "QTBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABG1UkHIv7lwZ7LWRMuzE0PM2Tzqx\n"
            + "WS9P36GreiS5oS4ikHfbR0sXo2H2h7CLSSYihpehwyjwjA0XGFKLZWOCbtmjYzBh\n"
            + "MB0GA1UdDgQWBBQbtaGmkodWye56kf8RyIqy0d7NRDAfBgNVHSMEGDAWgBQbtaGm\n"
            + "kodWye56kf8RyIqy0d7NRDAPBgNVHRMBAf8EBTADAQH/MA4GA1UdDwEB/wQEAwIB\n"
            + "BjAKBggqhkjOPQQDAgNJADBGAiEAvNIapWP5WcSkrO+9+YoVUVc35OxDoQe26E+K\n"
            + "eZNQpdUCIQCbgnsvdNwmq8NFbH6kObMdAbkDUwiFtvYdRoUtDwtUCQ==\n"
            + "-----END CERTIFICATE-----\n";

    private static final String SERVER_PEM = ""
            + "-----BEGIN CERTIFICATE-----\n"
            + "MIIBxzCCAWygAwIBAgIUQ5IgyCeU3fxKsuVS2pQffCw5LjIwCgYIKoZIzj0EAwIw\n"
            + "HjEcMBoGA1UEAwwTU3RhbmQtaW4gcHJpdmF0ZSBDQTAgFw0yNjEyMTUxMzAyNDNa\n"
            + "GA8yMDU2MTAxODEzMDI0M1owFDESMBAGA1UEAwwJMTI3LjAuMC4xMFkwEwYHKoZI\n"
            + "zj0CAQYIKoZIzj0DAQcDQgAEkw785K6+jbUlevhn/Xy8YaSdtclqe7/lOo81sJOI\n"
            + "4ydVapEnkDmPRNS38mUBLU+KDhp28/C0zjsnUA/9jAeEn6OBjzCBjDAaBgNVHREE\n"
            + "EzARhwR/AAABgglsb2NhbGhvc3QwCQYDVR0TBAIwADAOBgNVHQ8BAf8EBAMCB4Aw\n"
            + "EwYDVR0lBAwwCgYIKwYBBQUHAwEwHQYDVR0OBBYEFM4e8uwvc+qrdx1NuV8Bap/D\n"
            + "WHXxMB8GA1UdIwQYMBaAFBu1oaaSh1bJ7nqR/xHIirLR3s1EMAoGCCqGSM49BAMC\n"
            + "A0kAMEYCIQCGHafq+Wg0YR9vUBZbB27wv7+q2P+E+tKLUTMarFt8eQIhAK9UZjBx\n"
            + "FxFaEKn4iQdw1tggvr2Dek7xWr3J5hXcQCdD\n"
            + "-----END CERTIFICATE-----\n";

    private static final String SERVER_KEY_PEM = ""
            + "-----BEGIN PRIVATE KEY-----\n"
            + "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQgxUzUTP4NxkKoyV6s\n"
            + "kIy6GAJVa3pSF6sexveIV4fn3y+hRANCAASTDvzkrr6NtSV6+Gf9fLxhpJ21yWp7\n"
            + "v+U6jzWwk4jjJ1VqkSeQOY9E1LfyZQEtT4oOGnbz8LTOOydQD/2MB4Sf\n"
            + "-----END PRIVATE KEY-----\n";

    private Tls() {}

    static SSLContext serverContext() throws Exception {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        Certificate server = cf.generateCertificate(new ByteArrayInputStream(SERVER_PEM.getBytes(StandardCharsets.US_ASCII)));
        Certificate ca = cf.generateCertificate(new ByteArrayInputStream(CA_PEM.getBytes(StandardCharsets.US_ASCII)));
        String b64 = SERVER_KEY_PEM.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        PrivateKey key = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(b64)));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        char[] pass = "stand-in".toCharArray();
        ks.setKeyEntry("server", key, pass, new Certificate[]{server, ca});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }
}
