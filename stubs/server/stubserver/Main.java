// Stand-in for the app's servers (not part of the app): command line start of StubServer.
// Usage: stubserver.Main [--xmpp P] [--discovery P] [--app P] [--domain D] [--enterprise ID]
//        [--min-version N] [--no-sms] [--ca-file PATH] user:password[:phone] ...
//        [--channel NAME[:NICK]] [--bot NAME[:NICK]] [--group NAME:OWNER[:MEMBER...]]
//        [--workflow ID:NAME[:FIELD_ID/FIELD_NAME/TYPE...]] [--fraud-tip URL TITLE]
// (channels and bots given here are default ones, followed by every account; groups and
// workflows are added after the accounts)
package stubserver;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        StubServer.Config c = new StubServer.Config();
        c.xmppPort = 5222;
        c.discoveryPort = 30149;
        c.appPort = 30150;
        Path caFile = Paths.get(System.getProperty("java.io.tmpdir"), "stub-server-ca.pem");
        java.util.List<String[]> accounts = new java.util.ArrayList<>();
        java.util.List<String[]> later = new java.util.ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            switch (a) {
                case "--xmpp": c.xmppPort = Integer.parseInt(args[++i]); break;
                case "--discovery": c.discoveryPort = Integer.parseInt(args[++i]); break;
                case "--app": c.appPort = Integer.parseInt(args[++i]); break;
                case "--domain": c.domain = args[++i]; break;
                case "--enterprise": c.enterpriseId = args[++i]; break;
                case "--min-version": c.minVersion = Integer.parseInt(args[++i]); break;
                case "--no-sms": c.smsService = false; break;
                case "--ca-file": caFile = Paths.get(args[++i]); break;
                case "--channel":
                case "--bot":
                case "--group":
                case "--workflow":
                    later.add(new String[]{a, args[++i]});
                    break;
                case "--fraud-tip":
                    later.add(new String[]{a, args[++i], args[++i]});
                    break;
                default:
                    String[] parts = a.split(":", 3);
                    if (a.startsWith("--") || parts.length < 2) {
                        System.err.println("usage: stubserver.Main [--xmpp P] [--discovery P] [--app P] [--domain D]"
                                + " [--enterprise ID] [--min-version N] [--no-sms] [--ca-file PATH] [--channel NAME[:NICK]]"
                                + " [--bot NAME[:NICK]] [--group NAME:OWNER[:MEMBER...]] [--workflow ID:NAME[:FID/FNAME/TYPE...]]"
                                + " [--fraud-tip URL TITLE] user:password[:phone] ...");
                        System.exit(2);
                    }
                    accounts.add(parts);
            }
        }
        StubServer s = StubServer.start(c);
        for (String[] p : accounts) s.addAccount(p[0], p[1], p.length > 2 ? p[2] : "");
        for (String[] o : later) {
            String[] v = o[1].split(":");
            switch (o[0]) {
                case "--channel": s.addChannel(v[0], v.length > 1 ? v[1] : null, "", true); break;
                case "--bot": s.addBot(v[0], v.length > 1 ? v[1] : null, "", null, true); break;
                case "--group": s.addGroup(v[0], java.util.Arrays.copyOfRange(v, 1, v.length)); break;
                case "--workflow": s.addWorkflow(v[0], v.length > 1 ? v[1] : v[0], java.util.Arrays.copyOfRange(v, Math.min(2, v.length), v.length)); break;
                default: s.setFraudTip(o[1], o[2]);
            }
        }
        Files.write(caFile, StubServer.getCaCertificatePem().getBytes(StandardCharsets.US_ASCII));
        System.out.println("stub-server: xmpp 127.0.0.1:" + s.getXmppPort() + " (domain " + s.getDomain() + ")");
        System.out.println("stub-server: discovery https://127.0.0.1:" + s.getDiscoveryPort() + "/app/get_server_https?server_id=" + s.getEnterpriseId());
        System.out.println("stub-server: app server https://127.0.0.1:" + s.getAppPort() + "/");
        System.out.println("stub-server: enterprise id " + s.getEnterpriseId() + ", " + accounts.size() + " account(s), CA certificate " + caFile);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        Thread.currentThread().join();
    }
}
