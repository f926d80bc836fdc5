/*
 * Runs the first-run screens of the app end to end under Robolectric against the shared server
 * from AppFixture: the launcher's first and second start, sign-up from the code login, country
 * codes on login and reset, the terms pages, login errors and the cache sweep at start. Each test
 * builds activities from intents the app itself started. The helpers drain those intents from the
 * application's shadow into the started list, and awaitStarted takes out the first match and
 * leaves the rest for later calls. Tests that need a fresh app call AppFixture.newProcess, and
 * endProcess runs after every test.
 */
package ak.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.ui.activity.AKeyLauncherActivity;
import ak.im.ui.activity.CountrySelectActivity;
import ak.im.ui.activity.InputPasswordActivity;
import ak.im.ui.activity.NewChooseEnterpriseActivity;
import ak.im.ui.activity.ResetPasswordActivity;
import ak.im.ui.activity.TransitionActivity;
import ak.im.ui.activity.WebViewActivity;
import ak.im.utils.FileUtil;
import stubserver.StubServer;

/** What a new user does first: start, sign up from the login form, country codes, terms, login errors. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppFixture.AgreedApplication.class)
public class NewUserJobsTest {
    /**
     * National part of the UK number; the server holds it with the 0044 prefix, and the login and
     * reset tests type it after picking +44.
     */
    private static final String GB_PHONE = "7700900123";
    /**
     * Static because startServer assigns it once for the class; every test reads the same server.
     */
    private static StubServer server;
    /**
     * Intents drained from the application's shadow queue and not yet claimed by awaitStarted.
     * JUnit makes a new instance for each test, so each test starts with an empty list.
     */
    private final List<Intent> started = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppFixture.server();
        // The two accounts are added only when AppFixture reports this class as unseeded;
        // otherwise the server from AppFixture is used as it is.
        if (!AppFixture.unseeded(NewUserJobsTest.class)) return;
        // Stored with the dialling prefix, as 00447700900123, which is the number the +44 login
        // and the reset-code lookup refer to.
        server.addAccount("gb_gwen", "gwenpass1", "0044" + GB_PHONE);
        // The account the wrong-password test signs in to with 13900000082.
        server.addAccount("nu_dan", "danpass1", "13900000082");
    }

    @After
    public void endProcess() {
        AppFixture.endProcess();
    }

    @Test
    public void secondStartGoesStraightToTheStoredEnterprisesLoginForm() throws Exception {
        // The first process walks the fresh path: the launcher starts the transition screen, then
        // an enterprise is chosen so the next start finds it stored.
        AppFixture.newProcess();
        AppFixture.hostOnWifi();
        Robolectric.buildActivity(AKeyLauncherActivity.class, launchIntent()).setup();
        awaitStarted(TransitionActivity.class); // first start: the guide page and the chooser
        AppFixture.chooseEnterprise();

        // A second process; started is cleared so the check below sees only intents from this
        // start.
        AppFixture.newProcess();
        started.clear();
        AppFixture.hostOnWifi();
        AKeyLauncherActivity launcher = open(AKeyLauncherActivity.class, launchIntent());
        // The second start must reach the launcher's own login form, waited for through the
        // visibility of its login button.
        AppFixture.waitFor("login form", () -> launcher.findViewById(R.id.realLogin).isShown());
        assertEquals(server.getEnterpriseId(), text(launcher, R.id.server_name_txt));
        // Drains everything the second launch started; none of it may be the transition screen or
        // the enterprise chooser.
        collectStarted();
        for (Intent i : started) {
            String screen = i.getComponent().getClassName();
            assertFalse(screen, screen.equals(TransitionActivity.class.getName())
                    || screen.equals(NewChooseEnterpriseActivity.class.getName()));
        }
    }

    @Test
    public void newPhoneSignsUpFromTheCodeLoginAndLogsIn() throws Exception {
        // A number with no seeded account, so the code login must carry on as a sign-up.
        String phone = "13900000071";
        AKeyLauncherActivity launcher = loginScreen();
        // Selects the login mode whose get_code_btn and codeInput are used below for the SMS code.
        launcher.findViewById(R.id.login_4_btn).performClick();
        ((TextView) launcher.findViewById(R.id.accountInput)).setText(phone);
        ((CheckBox) launcher.findViewById(R.id.check_privacy)).setChecked(true);
        launcher.findViewById(R.id.get_code_btn).performClick();
        // Waits until the server has a code for the phone and the connection manager no longer
        // reports a login in progress, so the code is read only after the send has finished.
        AppFixture.waitFor("code sent", () -> server.lastSmsCode(phone) != null && !XMPPConnectionManager.getInstance().isDoLogin());
        ((TextView) launcher.findViewById(R.id.codeInput)).setText(server.lastSmsCode(phone));
        launcher.findViewById(R.id.realLogin).performClick();

        // no account for the phone: the sign-up goes on at its password step
        Intent pwdIntent = awaitStarted(InputPasswordActivity.class);
        // The purpose extra tells the password screen that it is a sign-up step.
        assertEquals("for_sign_up", pwdIntent.getStringExtra("purpose"));
        Activity pwd = open(InputPasswordActivity.class, pwdIntent);
        submit(pwd, R.id.codeInput, "newpass123", R.id.nextStep);
        // The data screen is opened from the intent the password step started; the password is
        // entered again in its codeInput before the nickname.
        Activity data = open(BeepInputDataActivity.class, awaitStarted(BeepInputDataActivity.class));
        ((TextView) data.findViewById(R.id.codeInput)).setText("newpass123");
        submit(data, R.id.nickNameInput, "Fay", R.id.sign_continue);
        // The new account's XMPP local part is "u" plus the phone, as u13900000071, while the
        // login key stays the bare phone.
        AppFixture.waitFor("signed in as the new account", () -> signedInAs("u" + phone));
        assertEquals(phone, AccountManager.getInstance().getLoginKey());
    }

    @Test
    public void countryPickerChangesTheCodeOfThePhoneLogin() throws Exception {
        AKeyLauncherActivity launcher = loginScreen();
        launcher.findViewById(R.id.login_2_btn).performClick();
        launcher.findViewById(R.id.countryCodeTV).performClick();
        // The login screen asked for a result, so the picker is driven by pickCountry and its
        // answer handed back to it.
        pickCountry(launcher, "44");
        assertEquals("+44", text(launcher, R.id.countryCodeTV));

        ((TextView) launcher.findViewById(R.id.accountInput)).setText(GB_PHONE);
        ((TextView) launcher.findViewById(R.id.codeInput)).setText("gwenpass1");
        ((CheckBox) launcher.findViewById(R.id.check_privacy)).setChecked(true);
        Thread.sleep(1000); // the login button takes one tap a second
        launcher.findViewById(R.id.realLogin).performClick();
        // gb_gwen is the account seeded with 0044 followed by GB_PHONE, the only one with that
        // number.
        AppFixture.waitFor("signed in by the +44 phone", () -> signedInAs("gb_gwen"));
    }

    @Test
    public void resetScreenSendsTheCodeToThePhoneOfThePickedCountry() throws Exception {
        AppFixture.hostOnWifi();
        AppFixture.chooseEnterprise();
        // The reset screen is opened directly with an empty intent, after the host and the
        // enterprise are set up, without the launcher.
        ResetPasswordActivity reset = open(ResetPasswordActivity.class, new Intent());
        reset.findViewById(R.id.country_relative_layout).performClick();
        pickCountry(reset, "44");
        ((TextView) reset.findViewById(R.id.reset_user_name)).setText(GB_PHONE);
        reset.findViewById(R.id.get_sms_code_txt).performClick();
        // The server keys sent codes by the full number, so the wait ends only when the request
        // carried 0044 together with the national number.
        AppFixture.waitFor("code sent to +44 " + GB_PHONE, () -> server.lastSmsCode("0044" + GB_PHONE) != null);
    }

    @Test
    public void termsAndPrivacyLinksShowTheDocumentsOfTheConsent() throws Exception {
        AKeyLauncherActivity launcher = loginScreen();
        launcher.findViewById(R.id.tv_policy).performClick();
        // Each link starts a WebViewActivity; the test opens it from that intent and checks the
        // title and body against the app's strings, the body formatted with app_name.
        WebViewActivity terms = open(WebViewActivity.class, awaitStarted(WebViewActivity.class));
        assertEquals(launcher.getString(R.string.terms_of_service), text(terms, R.id.screen_title));
        assertEquals(launcher.getString(R.string.ui_body_user_agreement, launcher.getString(R.string.app_name)),
                text(terms, R.id.screen_body));
        launcher.findViewById(R.id.tv_privacy).performClick();
        WebViewActivity privacy = open(WebViewActivity.class, awaitStarted(WebViewActivity.class));
        assertEquals(launcher.getString(R.string.privacy_policy), text(privacy, R.id.screen_title));
        assertEquals(launcher.getString(R.string.ui_body_privacy_policy, launcher.getString(R.string.app_name)),
                text(privacy, R.id.screen_body));
    }

    @Test
    public void wrongPasswordDialogSwitchesToTheCodeLogin() throws Exception {
        AKeyLauncherActivity launcher = loginScreen();
        launcher.findViewById(R.id.login_2_btn).performClick();
        ((CheckBox) launcher.findViewById(R.id.check_privacy)).setChecked(true);
        // a phone of five digits is refused on the form
        ((TextView) launcher.findViewById(R.id.accountInput)).setText("13900");
        ((TextView) launcher.findViewById(R.id.codeInput)).setText("danpass1");
        Thread.sleep(1000);
        launcher.findViewById(R.id.realLogin).performClick();
        // The five-digit phone is turned away on the form itself, with the code_login_14 hint and
        // no request.
        assertEquals(launcher.getString(R.string.code_login_14), text(launcher, R.id.phone_empty_hint));

        ((TextView) launcher.findViewById(R.id.accountInput)).setText("13900000082");
        ((TextView) launcher.findViewById(R.id.codeInput)).setText("wrongpass1");
        Thread.sleep(1000);
        launcher.findViewById(R.id.realLogin).performClick();
        // Polls the latest dialog until it is showing and its message holds the text;
        // getLatestDialog is null until a dialog has been made.
        AppFixture.waitFor("wrong-password dialog", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView message = d == null || !d.isShowing() ? null : d.findViewById(R.id.akey_dialog_message);
            return message != null && message.getText().toString().contains("wrong password");
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Looks for the dialog's option by its code_login_8 text anywhere in the dialog's view
        // tree.
        TextView other = findText(dialog.getWindow().getDecorView(), launcher.getString(R.string.code_login_8));
        other.performClick();
        assertFalse(dialog.isShowing());
        AppFixture.waitFor("code login form", () -> launcher.findViewById(R.id.get_code_btn).isShown());
        // The switch to the code form leaves the code field empty.
        assertEquals("", text(launcher, R.id.codeInput));
        // back on the password form the stored password stands whole, not cut to a code's 4 digits
        launcher.findViewById(R.id.login_2_btn).performClick();
        assertEquals(AccountManager.getInstance().getPassword(), text(launcher, R.id.codeInput));
        assertEquals(32, text(launcher, R.id.codeInput).length());
    }

    @Test
    public void startRunsTheDailyCacheSweep() throws Exception {
        // Storage is mounted before the new process so that its start can find a global cache
        // path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppFixture.newProcess();
        // The first sweep is seen as a stored check time above zero together with a cache path.
        AppFixture.waitFor("first sweep", () -> AccountManager.getInstance().getCheckCacheTime() > 0 && FileUtil.getGlobalCachePath() != null);
        File old = new File(FileUtil.getGlobalCachePath(), "old.tmp");
        assertTrue(old.getParentFile().isDirectory() || old.getParentFile().mkdirs());
        assertTrue(old.createNewFile());
        // 8 * 24 * 3600 * 1000 = 691,200,000 ms ago, past the one-week cut.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 8L * 24 * 3600 * 1000));
        // a day later the next start sweeps out what is older than a week
        AccountManager.getInstance().setCheckCacheTime(System.currentTimeMillis() - 25L * 3600 * 1000);
        AppFixture.newProcess();
        AppFixture.waitFor("old cache file swept", () -> !old.exists());
    }

    /** Taps the picker's row of that dialling code and hands its answer to the screen that asked. */
    private void pickCountry(Activity caller, String code) {
        // The screen started the picker for a result, so its intent is read from the caller's
        // shadow queue of result requests, not from the application's queue.
        ShadowActivity.IntentForResult request = Shadows.shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(CountrySelectActivity.class.getName(), request.intent.getComponent().getClassName());
        CountrySelectActivity picker = open(CountrySelectActivity.class, request.intent);
        // Rows are matched by text that contains the code in brackets, as "(+44)" for code "44".
        findText(picker.getWindow().getDecorView(), "(+" + code + ")").performClick();
        assertTrue(picker.isFinishing());
        // Robolectric does not pass results back by itself, so the picker's result code and intent
        // go to the caller's onActivityResult here.
        Shadows.shadowOf(caller).receiveResult(request.intent, Shadows.shadowOf(picker).getResultCode(),
                Shadows.shadowOf(picker).getResultIntent());
    }

    /** A new process where the stand-in's enterprise is chosen: the launcher's login form. */
    private AKeyLauncherActivity loginScreen() throws Exception {
        // The enterprise is chosen before the host is set and before the launcher opens; started
        // services are run both before and after the launcher is built, so services started in
        // either phase have run when the form is returned.
        AppFixture.newProcess();
        AppFixture.chooseEnterprise();
        AppFixture.hostOnWifi();
        AppFixture.runStartedServices();
        AKeyLauncherActivity launcher = open(AKeyLauncherActivity.class, launchIntent());
        AppFixture.runStartedServices();
        return launcher;
    }

    /**
     * Depth-first search of the view tree for the first TextView whose text contains part; returns
     * null when none does.
     */
    private static TextView findText(View view, String part) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(part)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), part);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static boolean signedInAs(String user) {
        AbstractXMPPConnection c = XMPPConnectionManager.getInstance().getConnection();
        // False for a missing or unauthenticated connection; otherwise compares the local part of
        // the signed-in JID with user.
        return c != null && c.isAuthenticated() && user.equals(c.getUser().getLocalpart().toString());
    }

    private static void submit(Activity screen, int input, String text, int button) {
        ((TextView) screen.findViewById(input)).setText(text);
        screen.findViewById(button).performClick();
    }

    private static Intent launchIntent() {
        // The launcher intent of the package ak.im, as the home screen would send it.
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("ak.im");
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Sets the intent's component to the given class, so an intent taken from the app's queue
        // can be built as that activity.
        intent.setClass(RuntimeEnvironment.getApplication(), type);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Empties the application shadow's started-activity queue into started, in start order.
     */
    private void collectStarted() {
        Intent next;
        while ((next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            started.add(next);
        }
    }

    /** The next intent the app started for that screen (others are kept for later calls). */
    private Intent awaitStarted(Class<? extends Activity> type) throws InterruptedException {
        // One-element array so the lambda can hand out the match.
        Intent[] found = new Intent[1];
        AppFixture.waitFor(type.getSimpleName() + " started", () -> {
            collectStarted();
            for (Intent i : started) {
                if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                    // The removal inside the for-each is followed at once by return, so the loop
                    // never goes on over the changed list.
                    started.remove(i);
                    return true;
                }
            }
            return false;
        });
        assertNotNull(found[0]);
        return found[0];
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
