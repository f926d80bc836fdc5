package ak.im;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.StubServer;

/** One stand-in server for the whole test run, and the settings that point the app at it. */
public final class AppFixture {
    public static final String USER = "alice";
    public static final String PASSWORD = "secret";
    public static final String PHONE = "13800000001";

    private static StubServer server;

    private AppFixture() {
    }

    public static synchronized StubServer server() throws Exception {
        if (server == null) {
            StubServer.setQuiet(true);
            server = StubServer.start();
            server.addAccount(USER, PASSWORD, PHONE);
            server.addAccount("bob", "pw2", "13800000002");
            File ca = File.createTempFile("stub-ca", ".pem");
            Files.write(ca.toPath(), StubServer.getCaCertificatePem().getBytes(StandardCharsets.US_ASCII));
            System.setProperty("akeychat.private_ca", ca.getAbsolutePath());
            System.setProperty("akeychat.discovery.node", "127.0.0.1:" + server.getDiscoveryPort());
        }
        return server;
    }
}
