/*
 * Drives the sign-up and password-reset screens through Robolectric against a shared StubServer,
 * and reads the SMS codes the server issued through lastSmsCode. Each screen is built with start,
 * which records its ActivityController in screens so that closeScreens can pause, stop and destroy
 * them all before the process is ended. A flow moves forward in two steps. submit types into an
 * input and clicks a button, and next waits for the screen to start an activity of the expected
 * type and then builds that activity from the captured intent. waitFor keeps idling the main
 * looper so posted work and server replies get handled, and it fails after twenty seconds.
 */
package ak.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.ui.activity.AKeyLauncherActivity;
import ak.im.ui.activity.BaseInputActivity;
import ak.im.ui.activity.BoxTalkRegisterActivity;
import ak.im.ui.activity.ChooseEnterpriseActivity;
import ak.im.ui.activity.BoxTalkResetPwdSuccessActivity;
import ak.im.ui.activity.InputPasswordActivity;
import ak.im.ui.activity.InputSMSCodeActivity;
import ak.im.ui.activity.ResetPasswordActivity;
import stubserver.StubServer;

/** Sign-up and password reset with SMS codes, screen by screen, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppFixture.AgreedApplication.class)
public class SignUpResetJobsTest {
    /**
     * The exact reason text expected for a rejected SMS code, compared in full against toasts and
     * hint texts.
     */
    private static final String WRONG_CODE = "wrong or expired verification code";
    /**
     * Set once before any test runs and used by every test. Each test uses its own phone number,
     * so a code looked up by phone belongs to that test.
     */
    private static StubServer server;
    /**
     * Controllers of every activity built through start, kept in creation order so that each one
     * can be torn down after the test.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppFixture.server();
    }

    @Before
    public void chooseEnterprise() throws Exception {
        // The process is ended first, then the host is put on wifi and the enterprise is chosen,
        // so each test begins from the same state.
        AppFixture.endProcess();
        AppFixture.hostOnWifi();
        AppFixture.chooseEnterprise();
    }

    @After
    public void closeScreens() {
        // Every screen the test built is torn down, including those that already finished
        // themselves, and only then is the process ended.
        for (ActivityController<?> c : screens) {
            c.pause().stop().destroy();
        }
        AppFixture.endProcess();
    }

    @Test
    public void signUpWithSmsCodeCreatesAnAccountThatLogsIn() throws Exception {
        String phone = "13900000011";
        AccountManager am = AccountManager.getInstance();
        // The launcher is built before any sign-up screen so that it is running when the account
        // is created.
        launcher();
        // the older enterprise chooser's sign-up entry: the server, then the phone step
        Activity chooser = start(ChooseEnterpriseActivity.class, purpose(BaseInputActivity.PURPOSE_SIGN_UP));
        ((TextView) chooser.findViewById(R.id.input)).setText(server.getEnterpriseId());
        // The search fills the server info layout once the lookup answers. The select entry is
        // clicked only after that, and the click starts the phone step.
        chooser.findViewById(R.id.ensureSearch).performClick();
        waitFor(() -> chooser.findViewById(R.id.serverInfoLayout).getVisibility() == View.VISIBLE);
        chooser.findViewById(R.id.selectServerTV).performClick();
        Activity phoneStep = next(chooser, BoxTalkRegisterActivity.class);
        // The phone step starts the SMS step once a code is sent, and the SMS screen's hint must
        // name the phone the code went to.
        Activity sms = next(submit(phoneStep, R.id.accountInput, phone, R.id.nextStep), InputSMSCodeActivity.class);
        assertTrue(((TextView) sms.findViewById(R.id.smsSendHint)).getText().toString().contains(phone));
        // The code typed is the one the server recorded for this phone, so verification passes and
        // the password step starts.
        Activity pwd = next(submit(sms, R.id.smsCodeInput, server.lastSmsCode(phone), R.id.nextStep), InputPasswordActivity.class);
        Activity data = next(submit(pwd, R.id.codeInput, "newpass123", R.id.nextStep), BeepInputDataActivity.class);
        // the profile step shows the server signed up on
        assertEquals(server.getEnterpriseId(), ((TextView) data.findViewById(R.id.server_name_txt)).getText().toString());
        ((TextView) data.findViewById(R.id.codeInput)).setText("newpass123");
        // a blank nickname is refused and leaves the screen usable
        submit(data, R.id.nickNameInput, "   ", R.id.sign_continue);
        // The refusal is written into error_name, and the latest dialog is not left showing, so
        // the form can be submitted again.
        assertEquals(data.getString(R.string.nickname_not_null), ((TextView) data.findViewById(R.id.error_name)).getText().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        submit(data, R.id.nickNameInput, "Dora", R.id.sign_continue);
        // The profile screen finishing marks the sign-up as done, and AccountManager then holds
        // the phone number as its login key.
        waitFor(data::isFinishing);
        assertEquals(phone, am.getLoginKey());
        // the launcher's automatic login after sign-up signs the new account in
        waitFor(() -> signedInAs("u" + phone));
    }

    @Test
    public void passwordResetWithSmsCodeReplacesThePassword() throws Exception {
        String phone = "13900000021";
        // The account is registered with this phone so the reset request below finds it.
        server.addAccount("rp_carol", "oldpass123", phone);
        AKeyLauncherActivity launcher = launcher();
        // the phone step: request id and code for the account's phone
        assertEquals(0, AccountManager.getInstance().getRequestAndSMSCodeForResetPwd(phone, 1).blockingFirst().returnCode);

        // Only the purpose extra is passed, and no phone, so the screen must carry on with the
        // reset requested just above.
        Activity sms = start(InputSMSCodeActivity.class, purpose(BaseInputActivity.PURPOSE_RESET_PWD));
        Activity pwd = next(submit(sms, R.id.smsCodeInput, server.lastSmsCode(phone), R.id.nextStep), InputPasswordActivity.class);
        next(submit(pwd, R.id.codeInput, "newpass456", R.id.nextStep), BoxTalkResetPwdSuccessActivity.class);
        // The password step finishes itself once the success screen has been started.
        assertTrue(pwd.isFinishing());
        checkPasswords(launcher, "rp_carol", phone, "oldpass123", "newpass456");
    }

    @Test
    public void resetScreenSendsTheCodeAndSubmitsTheNewPassword() throws Exception {
        String phone = "13900000031";
        server.addAccount("rp_dave", "oldpass123", phone);
        AKeyLauncherActivity launcher = launcher();
        // Opened with an empty intent, and the phone is typed into the screen's own field.
        Activity reset = start(ResetPasswordActivity.class, new Intent());
        ((TextView) reset.findViewById(R.id.reset_user_name)).setText(phone);
        reset.findViewById(R.id.get_sms_code_txt).performClick();
        // Both conditions are needed: the server has recorded a code, and the send button has
        // turned disabled, which shows the screen accepted the send.
        waitFor(() -> server.lastSmsCode(phone) != null && !reset.findViewById(R.id.get_sms_code_txt).isEnabled());
        // a wrong code is refused with the server's reason
        fillResetForm(reset, "0" + server.lastSmsCode(phone), "newpass789");
        // Prefixing a 0 gives a code that cannot match the issued one; for example, 123456 becomes
        // 0123456.
        waitFor(() -> WRONG_CODE.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(reset.isFinishing());

        // The same form is submitted again with the issued code, and the screen finishes with the
        // success toast.
        fillResetForm(reset, server.lastSmsCode(phone), "newpass789");
        waitFor(reset::isFinishing);
        assertEquals(reset.getString(R.string.password_reset_success), ShadowToast.getTextOfLatestToast());
        checkPasswords(launcher, "rp_dave", phone, "oldpass123", "newpass789");
    }

    @Test
    public void resetScreenRefusesAPhoneWithoutAccount() {
        Activity reset = start(ResetPasswordActivity.class, new Intent());
        ((TextView) reset.findViewById(R.id.reset_user_name)).setText("13900000041");
        reset.findViewById(R.id.get_sms_code_txt).performClick();
        // The phone has no account, so the screen toasts user_do_not_register and the server
        // records no code for that phone.
        waitFor(() -> reset.getString(R.string.user_do_not_register).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(server.lastSmsCode("13900000041"));
        // the submit stays blocked on the phone field
        fillResetForm(reset, "123456", "newpass789");
        // String.valueOf turns a null error into "null", so a missing error fails the comparison
        // instead of throwing.
        assertEquals(reset.getString(R.string.pls_check_your_username),
                String.valueOf(((TextView) reset.findViewById(R.id.reset_user_name)).getError()));
    }

    @Test
    public void smsCodeScreenRefusesWrongAndUsedCodes() throws Exception {
        String phone = "13900000051";
        // The sign-up code is requested through AccountManager directly, so it can be read before
        // the SMS screen opens.
        assertEquals(0, AccountManager.getInstance().getRequestIdBeforeSign(phone, 1).blockingFirst().returnCode);
        String code = server.lastSmsCode(phone);
        Activity sms = start(InputSMSCodeActivity.class, purpose(BaseInputActivity.PURPOSE_SIGN_UP));
        TextView hint = sms.findViewById(R.id.hintTV);
        // The wrong code is 0000, or 1111 when the issued code is itself 0000, so it always
        // differs from the real one.
        submit(sms, R.id.smsCodeInput, "0000".equals(code) ? "1111" : "0000", R.id.nextStep);
        waitFor(() -> WRONG_CODE.contentEquals(hint.getText()));
        // After the refusal the next button is enabled again, so the screen can still be
        // submitted.
        assertTrue(sms.findViewById(R.id.nextStep).isEnabled());

        next(submit(sms, R.id.smsCodeInput, code, R.id.nextStep), InputPasswordActivity.class);
        // The hint is cleared so the next wait sees a new refusal rather than the earlier one.
        hint.setText("");
        // the code is used up once verified
        submit(sms, R.id.smsCodeInput, code, R.id.nextStep);
        waitFor(() -> WRONG_CODE.contentEquals(hint.getText()));
        // next already took the earlier password-step intent off the queue, so any intent left
        // here would come from the repeated submit.
        assertNull(Shadows.shadowOf(sms).getNextStartedActivity());
    }

    @Test
    public void signUpWithoutSmsServiceVerifiesWithTheFixedCode() throws Exception {
        StubServer.Config config = new StubServer.Config();
        config.smsService = false;
        // A second server with SMS service switched off, reached through its own discovery port.
        // The shared server plays no part in this test.
        StubServer noSms = StubServer.start(config);
        try {
            assertFalse(AppFixture.chooseEnterprise("127.0.0.1:" + noSms.getDiscoveryPort()).isSupportSmsService());
            String phone = "13900000061";
            // the phone step; no code is sent, the password step goes on from it
            Activity phoneStep = start(BoxTalkRegisterActivity.class, purpose(BaseInputActivity.PURPOSE_SIGN_UP));
            // Without SMS service the phone step goes straight to the password step, and no SMS
            // screen appears.
            Activity pwd = next(submit(phoneStep, R.id.accountInput, phone, R.id.nextStep), InputPasswordActivity.class);
            Activity data = next(submit(pwd, R.id.codeInput, "newpass123", R.id.nextStep), BeepInputDataActivity.class);
            ((TextView) data.findViewById(R.id.codeInput)).setText("newpass123");
            submit(data, R.id.nickNameInput, "Erin", R.id.sign_continue);
            waitFor(data::isFinishing);
            // The account name is the phone number with a "u" in front.
            assertEquals("u" + phone, AccountManager.getInstance().getUsername());

            // the verification cannot reach the server: the password step says so
            Activity again = next(submit(start(BoxTalkRegisterActivity.class, purpose(BaseInputActivity.PURPOSE_SIGN_UP)),
                    R.id.accountInput, "13900000062", R.id.nextStep), InputPasswordActivity.class);
            // The server is stopped after the password screen has opened, so the verification that
            // runs on submit cannot reach it and the hint shows net_err_op_failed.
            noSms.stop();
            submit(again, R.id.codeInput, "newpass123", R.id.nextStep);
            waitFor(() -> again.getString(R.string.net_err_op_failed).equals(((TextView) again.findViewById(R.id.hintTV)).getText().toString()));
        } finally {
            // Runs again in finally, so the server is stopped even when an assertion fails
            // earlier.
            noSms.stop();
        }
    }

    private AKeyLauncherActivity launcher() throws Exception {
        // The launcher is started from the package's launch intent, as the home screen would start
        // it, and then the services it started are run.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("ak.im");
        AKeyLauncherActivity launcher = start(AKeyLauncherActivity.class, launch);
        AppFixture.runStartedServices();
        return launcher;
    }

    /** On the launcher's phone-and-password form the old password is refused, the new one signs in. */
    private static void checkPasswords(AKeyLauncherActivity launcher, String user, String phone, String oldPwd,
                                       String newPwd) throws Exception {
        // The old password goes first and must be refused with a wrong-password dialog; then the
        // new password must sign in.
        for (String pwd : new String[]{oldPwd, newPwd}) {
            Thread.sleep(1000); // the login button takes one tap a second
            // The button opens the phone-and-password form, which is filled only after the privacy
            // box is checked.
            launcher.findViewById(R.id.login_2_btn).performClick();
            ((CheckBox) launcher.findViewById(R.id.check_privacy)).setChecked(true);
            ((TextView) launcher.findViewById(R.id.accountInput)).setText(phone);
            submit(launcher, R.id.codeInput, pwd, R.id.realLogin);
            // The lambda compares the loop's pwd with newPwd to choose which outcome to wait for.
            waitFor(() -> pwd.equals(newPwd) ? signedInAs(user) : dialogMessage().contains("wrong password"));
        }
    }

    private static boolean signedInAs(String user) {
        AbstractXMPPConnection c = XMPPConnectionManager.getInstance().getConnection();
        // A null or unauthenticated connection counts as not signed in. Only the local part of the
        // JID is compared, for example u13900000011 from u13900000011@domain.
        return c != null && c.isAuthenticated() && user.equals(c.getUser().getLocalpart().toString());
    }

    /** The message of the dialog shown last ("" when none shows). */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that is missing, not showing or without the message view all give an empty
        // string.
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.akey_dialog_message);
        return message == null ? "" : message.getText().toString();
    }

    private static void fillResetForm(Activity reset, String code, String password) {
        ((TextView) reset.findViewById(R.id.verify_code_edit_text)).setText(code);
        ((TextView) reset.findViewById(R.id.pwd_txt)).setText(password);
        ((TextView) reset.findViewById(R.id.pwd_txt_again)).setText(password);
        // Both password fields get the same value, so the code is the only thing that can cause a
        // refusal.
        reset.findViewById(R.id.ensure_reset_psd_btn).performClick();
    }

    private static Intent purpose(String purpose) {
        return new Intent().putExtra("purpose", purpose);
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setClass points the intent at the wanted activity, including an intent that was built
        // empty.
        intent.setClass(RuntimeEnvironment.getApplication(), type);
        // setup runs the activity through its create, start and resume steps before it is
        // returned.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        screens.add(c);
        return c.get();
    }

    /** Types text into the input, clicks the button and returns the screen. */
    private static Activity submit(Activity screen, int input, String text, int button) {
        ((TextView) screen.findViewById(input)).setText(text);
        screen.findViewById(button).performClick();
        return screen;
    }

    /** Waits until the screen starts one of the given type and starts it from that intent. */
    private <T extends Activity> T next(Activity screen, Class<T> type) {
        // A one-element array lets the lambda keep the intent it pulled off the queue.
        Intent[] started = new Intent[1];
        // Each getNextStartedActivity call removes one intent, so intents of other types are
        // dropped while waiting.
        waitFor(() -> (started[0] = Shadows.shadowOf(screen).getNextStartedActivity()) != null
                && type.getName().equals(started[0].getComponent().getClassName()));
        // The captured intent is built through start, so the new screen is torn down with the
        // others.
        return start(type, started[0]);
    }

    private static void waitFor(BooleanSupplier condition) {
        // The deadline is twenty seconds, in milliseconds, from the first check.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs the tasks posted to the main looper, which is where replies and UI
            // updates land.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure, so the checked exception does not reach
                // every caller.
                throw new AssertionError(e);
            }
        }
    }
}
