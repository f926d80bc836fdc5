/*
 * Checks that a session ended by the server reaches the app's session-ended screen. Each test
 * signs in through AppFixture against the shared StubServer and triggers the end from outside the
 * app's own connection. It then pulls the started UserConflictActivity intent, checks its reason
 * extra, and builds the screen to compare the dialog text and the cleared password. One test ends
 * the session with an SMS password reset, the other with a second Smack login under the same
 * username, password and resource.
 */
package ak.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;

import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.ui.activity.UserConflictActivity;
import stubserver.StubServer;

/** The server's end of a session: the stream error's reason reaches the session-ended screen, and no reconnect follows. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppFixture.AgreedApplication.class)
public class SessionEndJobsTest {
    /**
     * Set once in startServer and shared by both tests, which only read from it.
     */
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppFixture.server();
        // The account is added only when AppFixture.unseeded is true for this class; otherwise the
        // server is used as it already stands.
        if (!AppFixture.unseeded(SessionEndJobsTest.class)) return;
        server.addAccount("se_erin", "erinpass1", "13900000141");
    }

    @After
    public void endProcess() {
        // Runs after every test, passed or failed, so the next test's login does not see this
        // test's process state.
        AppFixture.endProcess();
    }

    private static ShadowApplication shadowApp() {
        // The shadow records the activities the app starts, which awaitEndScreen takes off one at
        // a time.
        return Shadows.shadowOf(RuntimeEnvironment.getApplication());
    }

    /** Logged in, with the login's data sync over (a stream error waits for it). */
    private static void logIn(String user, String password) throws Exception {
        AppFixture.logIn(user, password);
        // AppFixture.logIn alone does not wait for the sync, so this polls until getLoginStatus
        // returns 0, which the helper takes as the sync being over.
        AppFixture.waitFor("login's sync", () -> AccountManager.getInstance().getLoginStatus() == 0);
    }

    /** The session-ended screen the app starts, with its reason. */
    private static Intent awaitEndScreen() throws InterruptedException {
        // A one-element array lets the polling lambda store the intent, since a captured local
        // must be effectively final.
        Intent[] seen = new Intent[1];
        AppFixture.waitFor("session-ended screen", () -> {
            // Each poll consumes at most one started intent, and intents for other activities are
            // dropped, so the wait succeeds even if other screens were started first.
            Intent i = shadowApp().getNextStartedActivity();
            if (i != null && UserConflictActivity.class.getName().equals(i.getComponent().getClassName())) seen[0] = i;
            return seen[0] != null;
        });
        return seen[0];
    }

    /** The screen shows the server's text and forgets the password. */
    private static void showScreen(Intent ended, String text) {
        // setup runs the lifecycle through resume with the given intent, so the screen reads the
        // reason extra and shows its dialog before the assertions look for it.
        Robolectric.buildActivity(UserConflictActivity.class, ended).setup();
        assertEquals(text, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.akey_dialog_message)).getText().toString());
        assertEquals("", AccountManager.getInstance().getPassword());
    }

    @Test
    public void secondAccountEndedWhenItsPasswordIsResetElsewhere() throws Exception {
        // The default account signs in and the process restarts before se_erin signs in, so
        // se_erin is the second account used in this app.
        AppFixture.logIn(AppFixture.USER, AppFixture.PASSWORD);
        AppFixture.newProcess();
        logIn("se_erin", "erinpass1");
        // Drops intents started during login, so awaitEndScreen only sees screens started after
        // the reset.
        shadowApp().clearNextStartedActivities();
        // another device resets the password
        AccountManager am = AccountManager.getInstance();
        // The returned reqId ties the verify and reset calls below to this one request.
        String reqId = am.getRequestAndSMSCodeForResetPwd("13900000141", 1).blockingFirst().reqId;
        // The SMS code is read from the server's record of the last code sent to the phone, and
        // the test requires return code 0.
        assertEquals(0, am.verifySMSCodeForResetPwd(reqId, server.lastSmsCode("13900000141")).blockingFirst().getReturnCode());
        am.doResetPwd(reqId, "erinpass2").blockingFirst();

        Intent ended = awaitEndScreen();
        assertEquals("PASSWORDCHANGE", ended.getStringExtra("reason"));
        showScreen(ended, "The password of this account has been reset");
    }

    @Test
    public void signInAgainOnThisDeviceEndsTheSessionWithoutReconnecting() throws Exception {
        logIn(AppFixture.USER, AppFixture.PASSWORD);
        shadowApp().clearNextStartedActivities();
        AccountManager am = AccountManager.getInstance();
        // The same username, password and resource as the app's own session make the server see
        // this account signing in again on the same device. Presence and roster loading are off,
        // so this connection does nothing beyond logging in.
        XMPPTCPConnection other = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(server.getDomain()).setHostAddress(InetAddress.getByName("127.0.0.1"))
                .setPort(server.getXmppPort()).setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .setUsernameAndPassword(am.getUsername(), am.getPassword()).setResource(am.getResource())
                .setSendPresence(false).build());
        org.jivesoftware.smack.roster.Roster.getInstanceFor(other).setRosterLoadedAtLogin(false);
        other.connect().login();
        try {
            Intent ended = awaitEndScreen();
            assertEquals("KICK", ended.getStringExtra("reason"));
            // the keep-alive finds the connection gone, and does not sign in over the other login
            XMPPConnectionManager.getInstance().reconnect(true);
            // A fixed wait, since there is no event to wait for when no reconnect happens.
            Thread.sleep(1000);
            assertFalse(XMPPConnectionManager.getInstance().isEffective());
            assertTrue(other.isAuthenticated());
            showScreen(ended, "This account has signed in again on this device");
        } finally {
            // In finally so the second connection closes even when an assertion fails.
            other.disconnect();
        }
    }
}
