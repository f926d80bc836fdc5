// Stand-in for the app's servers (not part of the app): TLS identity of the stand-in's HTTPS listeners and
// of its XMPP stream (STARTTLS). A private CA ("Stand-in private CA") signed the certificate for 127.0.0.1 /
// localhost / imstub.local (the default XMPP domain); the app trusts that CA the way it trusts its own private
// CA. Keys made once with openssl for this stand-in only.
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
            + "MIIBozCCAUmgAwIBAgIUPZBBoJ5axmPw3E+8y2Cv++d8U+gwCgYIKoZIzj0EAwIw\n"
            + "HjEcMBoGA1UEAwwTU3RhbmQtaW4gcHJpdmF0ZSBDQTAgFw0yNjEyMTcyMTA1MDFa\n"
            + "GA8yMDU2MTIwOTIxMDUwMVowHjEcMBoGA1UEAwwTU3RhbmQtaW4gcHJpdmF0ZSBD\n"
            + "QTBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABC3rXZt9Ox7yTM9Sx0tbKMeqPw/L\n"
            + "RoK13DWSDhC4vSvf7NWLBVczQ2lIxExJOrICAw9xnHscxhRUKo9WPpH1VrSjYzBh\n"
            + "MB0GA1UdDgQWBBSzb0dJvNSbXYZY8d8gPSoHQ185dDAfBgNVHSMEGDAWgBSzb0dJ\n"
            + "vNSbXYZY8d8gPSoHQ185dDAPBgNVHRMBAf8EBTADAQH/MA4GA1UdDwEB/wQEAwIB\n"
            + "BjAKBggqhkjOPQQDAgNIADBFAiA1pRaHWHC0aP8V/ar4RD+Af9sJqJtL+Kyc9T7K\n"
            + "PyTggAIhAJ7eDP75M144OYSdJnWxRve89ZEy7RuRKA5nJfBZ6OGK\n"
            + "-----END CERTIFICATE-----\n";

    private static final String SERVER_PEM = ""
            + "-----BEGIN CERTIFICATE-----\n"
            + "MIIB1DCCAXqgAwIBAgIUERFMRjbVGQhJ+ytZBkYQ9OW/Zu4wCgYIKoZIzj0EAwIw\n"
            + "HjEcMBoGA1UEAwwTU3RhbmQtaW4gcHJpdmF0ZSBDQTAgFw0yNjEyMTcyMTA1MDFa\n"
            + "GA8yMDU2MTAyMDIxMDUwMVowFDESMBAGA1UEAwwJMTI3LjAuMC4xMFkwEwYHKoZI\n"
            + "zj0CAQYIKoZIzj0DAQcDQgAEY7xKbsr2H9A5RVS+sMZHVInWA72WzEs7zS3aVI4x\n"
            + "eVvvocFf6dK/FtlTkjrKuW7rVobFyaypR+Fy29+uU8j8Z6OBnTCBmjAoBgNVHREE\n"
            + "ITAfhwR/AAABgglsb2NhbGhvc3SCDGltc3R1Yi5sb2NhbDAJBgNVHRMEAjAAMA4G\n"
            + "A1UdDwEB/wQEAwIHgDATBgNVHSUEDDAKBggrBgEFBQcDATAdBgNVHQ4EFgQUVQtI\n"
            + "ttWIFj774XvFnMLqCkZWcs8wHwYDVR0jBBgwFoAUs29HSbzUm12GWPHfID0qB0Nf\n"
            + "OXQwCgYIKoZIzj0EAwIDSAAwRQIgI1oKEVfncTQFz1ETRwWJHVARdsycbYU4XhGy\n"
            + "lr3e+ZwCIQD01qytvLS9i612feZE5t2PWa1E3/bbiC3RLC1kn9iUNA==\n"
            + "-----END CERTIFICATE-----\n";

    private static final String SERVER_KEY_PEM = ""
            + "-----BEGIN PRIVATE KEY-----\n"
            + "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQgh251+W5aywmfU/Jf\n"
            + "0ONlRYKiMTxUqAJhTn3UbGbF0LqhRANCAARjvEpuyvYf0DlFVL6wxkdUidYDvZbM\n"
            + "SzvNLdpUjjF5W++hwV/p0r8W2VOSOsq5butWhsXJrKlH4XLb365TyPxn\n"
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
