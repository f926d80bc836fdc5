/*
 * Drives the app through Robolectric from a fresh process to a logged-in screen, against the
 * StubServer that AppFixture hands out. Each test rebuilds the process through AppFixture and
 * opens screens by building activities from the intents the app itself started. Logins and server
 * answers finish off the main thread, so the tests poll with waitFor, which idles the main looper
 * between tries. Started intents are drained into the shared started list by awaitStarted, which
 * hands each one out once, so a test can wait for screens in any order. After every test
 * endProcess tears the process down again.
 */
package ak.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ak.application.AKApplication;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.service.AKCoreService;
import ak.im.ui.activity.AKeyLauncherActivity;
import ak.im.ui.activity.MainActivity;
import ak.im.ui.activity.NewChooseEnterpriseActivity;
import ak.im.ui.activity.StartActivity;
import ak.im.ui.activity.TransitionActivity;
import ak.im.ui.activity.UserConflictActivity;
import stubserver.StubServer;

/** The app's start behind the privacy gate and the logins of the launcher, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    /**
     * A separate account, so that locking it in the lockout test leaves AppFixture.USER free for
     * the other tests' logins.
     */
    private static final String LOCKED_USER = "lj_carol";
    /**
     * Intents taken off the application's started-activity queue but not yet claimed by
     * awaitStarted. JUnit builds a new instance per test, so it starts empty each time; the
     * automatic-login test also clears it after a new process.
     */
    private final List<Intent> started = new ArrayList<>();

    @BeforeClass
    public static void server() throws Exception {
        // Runs once per class before any test. The account is added with password pw3 and an empty
        // third argument only when unseeded answers true for this class.
        if (!AppFixture.unseeded(LoginJobsTest.class)) return;
        AppFixture.server().addAccount(LOCKED_USER, "pw3", "");
    }

    @After
    public void endProcess() {
        AppFixture.endProcess();
    }

    @Test
    public void consentStartsTheAppWhichOpensTheEnterpriseChooserThenTheLoginForm() throws Exception {
        AppFixture.newProcess();
        Intent launch = launchIntent();
        // The launcher built here is only created, never resumed; the intent it queues is what the
        // next line waits for.
        Robolectric.buildActivity(AKeyLauncherActivity.class, launch).create(); // ends itself: no consent
        // awaitStarted returns the StartActivity intent the launcher queued, and open runs the
        // full setup so the agree button is laid out and clickable.
        StartActivity start = open(StartActivity.class, awaitStarted(StartActivity.class));
        start.findViewById(R.id.start_agree_btn).performClick();
        // The agreement is stored under agree_privacy in a preferences file of the same name;
        // loginScreen writes this same flag to skip the consent screen.
        assertTrue(prefs("agree_privacy").getBoolean("agree_privacy", false));
        assertTrue(start.isFinishing());
        // After agreeing, the start screen relaunches the launcher and kills its own pid, which
        // ShadowProcess records instead of ending the JVM.
        assertEquals(AKeyLauncherActivity.class.getName(), awaitStarted(AKeyLauncherActivity.class).getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // the host starts the process again: now the application's start-up runs
        AppFixture.newProcess();
        // The flag and the queued service start show that the application's start-up ran this
        // time, unlike in the first process where consent was missing.
        assertTrue(AKApplication.appCreated);
        assertNotNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        AppFixture.hostOnWifi();
        ActivityController<AKeyLauncherActivity> launcher = Robolectric.buildActivity(AKeyLauncherActivity.class, launch).setup();
        // first launch: the transition page, which opens the enterprise chooser over the launcher
        TransitionActivity transition = open(TransitionActivity.class, awaitStarted(TransitionActivity.class));
        // The launcher is paused and stopped while the chooser covers it, and only restarted and
        // resumed after the choice, so its resume sees the chosen enterprise.
        launcher.pause().stop();
        NewChooseEnterpriseActivity chooser = open(NewChooseEnterpriseActivity.class, awaitStarted(NewChooseEnterpriseActivity.class));
        ((EditText) chooser.findViewById(R.id.edit_enterprise_name)).setText(AppFixture.server().getEnterpriseId());
        chooser.findViewById(R.id.sure).performClick();
        // The chooser can finish some time after the click, so waitFor polls for it while idling
        // the main looper.
        waitFor("enterprise chosen", chooser::isFinishing);
        assertTrue(transition.isFinishing());
        launcher.restart().resume();
        assertEquals(View.VISIBLE, launcher.get().findViewById(R.id.realLogin).getVisibility());
        assertEquals(AppFixture.server().getEnterpriseId(), text(launcher.get(), R.id.server_name_txt));
    }

    @Test
    public void accountLoginRunsThePipelineEntersMainAndShowsTheLicenceRefusal() throws Exception {
        AKeyLauncherActivity launcher = loginScreen();
        logIn(launcher, 0, AppFixture.USER, AppFixture.PASSWORD);

        // A running MainActivity, a finishing launcher, the per-user database akey_<user>.db and
        // the JID prefix together show that the login finished for that account.
        MainActivity main = open(MainActivity.class, awaitStarted(MainActivity.class));
        assertFalse(main.isFinishing());
        assertTrue(launcher.isFinishing());
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("akey_" + AppFixture.USER + ".db").exists());
        assertTrue(UserManager.getInstance().getUserMe().getJID().startsWith(AppFixture.USER + "@"));
        assertTrue(AKApplication.isAppHadLogin());

        // the authorization service refuses this server: the illegal-server screen, logged out
        Intent refused = awaitStarted(UserConflictActivity.class);
        // The refusal screen is started with reason 901 and a description; the dialog it opens
        // must show that description word for word.
        assertEquals(901, refused.getIntExtra("reason", 0));
        open(UserConflictActivity.class, refused);
        String shown = text(awaitDialog(), R.id.akey_dialog_message);
        assertEquals(refused.getStringExtra("description"), shown);
        assertTrue(shown, shown.contains("not authorized"));
        // The stored password reads back as an empty string after the refusal.
        assertEquals("", AccountManager.getInstance().getPassword());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndFiveInARowLockTheAccount() throws Exception {
        AKeyLauncherActivity launcher = loginScreen();
        // Four wrong tries: the message counts down 5 - attempt, so the tries left read 4, 3, 2
        // and 1. Each dialog is dismissed so that awaitDialog finds the next one showing.
        for (int attempt = 1; attempt < 5; attempt++) {
            logIn(launcher, 0, LOCKED_USER, "wrong");
            assertEquals("wrong password, " + (5 - attempt) + " tries left before the account is locked",
                    text(awaitDialog(), R.id.akey_dialog_message));
            ShadowDialog.getLatestDialog().dismiss();
        }
        // The fifth wrong try locks the account: the dialog's title names it and its message holds
        // the ban_time and unban_time labels.
        logIn(launcher, 0, LOCKED_USER, "wrong");
        Dialog locked = awaitDialog();
        assertEquals("account " + LOCKED_USER + " is locked", text(locked, R.id.akey_dialog_title));
        String details = text(locked, R.id.akey_dialog_message);
        assertTrue(details, details.contains(launcher.getString(R.string.ban_time)));
        assertTrue(details, details.contains(launcher.getString(R.string.unban_time)));
        locked.dismiss();
        // the right password no longer helps while locked
        logIn(launcher, 0, LOCKED_USER, "pw3");
        assertEquals("account " + LOCKED_USER + " is locked", text(awaitDialog(), R.id.akey_dialog_title));
        // No try in this test got through, so the app still records no login.
        assertFalse(AKApplication.isAppHadLogin());
    }

    @Test
    public void loginWithPhoneAndPassword() throws Exception {
        // login_2_btn switches the form to phone-and-password login; the phone leads to
        // AppFixture.USER, which becomes the stored username.
        logIn(loginScreen(), R.id.login_2_btn, AppFixture.PHONE, AppFixture.PASSWORD);
        awaitStarted(MainActivity.class);
        assertEquals(AppFixture.USER, AccountManager.getInstance().getUsername());
        // The refusal screen is awaited as in the account login, so the test ends only after the
        // whole login chain ran.
        awaitStarted(UserConflictActivity.class);
    }

    @Test
    public void loginWithSmsCode() throws Exception {
        AKeyLauncherActivity launcher = loginScreen();
        // login_4_btn switches to code login, where codeInput takes the SMS code in place of a
        // password.
        launcher.findViewById(R.id.login_4_btn).performClick();
        ((EditText) launcher.findViewById(R.id.accountInput)).setText(AppFixture.PHONE);
        ((CheckBox) launcher.findViewById(R.id.check_privacy)).setChecked(true);
        StubServer server = AppFixture.server();
        // The last code before the tap is kept, so the wait below needs a new code, not one left
        // over from an earlier test.
        String before = server.lastSmsCode(AppFixture.PHONE);
        launcher.findViewById(R.id.get_code_btn).performClick();
        // the code is sent by a login attempt that the server answers with 41 (code sent)
        waitFor("code sent", () -> server.lastSmsCode(AppFixture.PHONE) != null
                && !server.lastSmsCode(AppFixture.PHONE).equals(before) && !XMPPConnectionManager.getInstance().isDoLogin());
        // One more idle after the attempt ends lets the work it posted to the main thread run
        // before the form is filled.
        ShadowLooper.idleMainLooper();
        ((EditText) launcher.findViewById(R.id.codeInput)).setText(server.lastSmsCode(AppFixture.PHONE));
        launcher.findViewById(R.id.realLogin).performClick();
        awaitStarted(MainActivity.class);
        assertEquals(AppFixture.USER, AccountManager.getInstance().getUsername());
        awaitStarted(UserConflictActivity.class);
    }

    @Test
    public void storedCredentialsLogInAutomaticallyOnTheNextStart() throws Exception {
        logIn(loginScreen(), 0, AppFixture.USER, AppFixture.PASSWORD);
        awaitStarted(MainActivity.class);
        awaitStarted(UserConflictActivity.class); // not opened: the app ends before it shows

        // The second process starts with the credentials from the first login still stored;
        // started is cleared so intents queued by the earlier process cannot satisfy the waits
        // below.
        AppFixture.newProcess();
        started.clear();
        AppFixture.hostOnWifi();
        AppFixture.runStartedServices();
        AKeyLauncherActivity launcher = open(AKeyLauncherActivity.class, launchIntent());
        assertEquals(AppFixture.PHONE, text(launcher, R.id.accountInput)); // the login key the server gave
        // after an automatic login the launcher waits for a tap on its picture to enter the main screen
        View picture = launcher.findViewById(R.id.launcherBG);
        // A click listener on the picture is the sign that the automatic login finished, so its
        // presence is polled.
        waitFor("automatic login", picture::hasOnClickListeners);
        assertTrue(AKApplication.isAppHadLogin());
        picture.performClick();
        awaitStarted(MainActivity.class);
        // The automatic login ends in the same refusal screen, with reason 901.
        assertEquals(901, awaitStarted(UserConflictActivity.class).getIntExtra("reason", 0));
    }

    /** A new process where the user agreed before and the stand-in's enterprise is chosen: the login form. */
    private AKeyLauncherActivity loginScreen() throws Exception {
        // Two new processes: the first gives a context in which to write the consent flag, the
        // second starts the app as it would with that flag already stored.
        AppFixture.newProcess();
        prefs("agree_privacy").edit().putBoolean("agree_privacy", true).commit();
        AppFixture.newProcess();
        AppFixture.chooseEnterprise();
        AppFixture.hostOnWifi();
        AppFixture.runStartedServices();
        AKeyLauncherActivity launcher = open(AKeyLauncherActivity.class, launchIntent());
        // Started services are run again after the launcher opens, as opening it can queue more
        // service starts.
        AppFixture.runStartedServices();
        return launcher;
    }

    /** Types into the form (after a tap on the login-type tab, unless 0) and taps the login button. */
    private static void logIn(AKeyLauncherActivity launcher, int tab, String account, String password) throws Exception {
        // A tab of 0 means no click, leaving the form on its current login type.
        if (tab != 0) {
            launcher.findViewById(tab).performClick();
        }
        ((EditText) launcher.findViewById(R.id.accountInput)).setText(account);
        ((EditText) launcher.findViewById(R.id.codeInput)).setText(password);
        ((CheckBox) launcher.findViewById(R.id.check_privacy)).setChecked(true);
        Thread.sleep(1000); // the login button takes one tap a second
        launcher.findViewById(R.id.realLogin).performClick();
    }

    private static Intent launchIntent() {
        // The intent the host would use to launch package ak.im, so the launcher is built as if
        // started from the home screen.
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("ak.im");
    }

    private static android.content.SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup runs create, start, resume and the first layout, so views can be found and clicked
        // right away.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next intent the app started for that screen (others are kept for later calls). */
    private Intent awaitStarted(Class<? extends Activity> type) throws InterruptedException {
        // One-element array so the lambda can hand out the match; a lambda can only capture
        // effectively final locals.
        Intent[] found = new Intent[1];
        waitFor(type.getSimpleName() + " started", () -> {
            Intent next;
            // Every queued start is moved into started before matching, so intents for other
            // screens are kept for later calls rather than lost.
            while ((next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                started.add(next);
            }
            for (Intent i : started) {
                if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                    // The match is removed so the same intent is never returned twice; the return
                    // right after ends the loop over the list it just changed.
                    started.remove(i);
                    return true;
                }
            }
            return false;
        });
        // waitFor fails the test before this line when no match came, so a null is never returned.
        return found[0];
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        // Up to 800 rounds, each idling the main looper and sleeping 50 ms: about 40 seconds of
        // sleep before the assertion fails with the given name.
        for (int i = 0; i < 800 && !met; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            met = condition.getAsBoolean();
        }
        assertTrue(what, met);
    }

    /** The app's message dialog (AKeyDialog) once it shows its message. */
    private static Dialog awaitDialog() throws InterruptedException {
        waitFor("message dialog", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // A dialog counts only when it is showing and its message view is visible, since the
            // latest dialog may be an old dismissed one or one not yet showing its message.
            View message = d == null || !d.isShowing() ? null : d.findViewById(R.id.akey_dialog_message);
            return message != null && message.getVisibility() == View.VISIBLE;
        });
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
