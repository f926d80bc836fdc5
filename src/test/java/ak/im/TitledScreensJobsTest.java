/*
 * Checks screens reached from the main and launcher screens: the certificate list, the wallet
 * details and the new-message sound setting. open clicks a view and builds the activity that the
 * click started, from the same intent. rows joins the text of each child under screen_content, so
 * the assertions are made on the text shown. Each test logs in first, and the process is ended
 * after it.
 */
package ak.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import ak.im.module.ChatMessage;
import ak.im.modules.redpacket.RedPacketMessageBody;
import ak.im.sdk.manager.AccountManager;
import ak.im.ui.activity.CertManageActivity;
import ak.im.ui.activity.FortuneDetailActivity;
import ak.im.ui.activity.MainActivity;
import ak.view.AKSwitchBtn;
import app.redpacket.RedPacketManager;
import app.redpacket.RedPacketSenderFactory;
import iq.ManagerIQ;
import stubserver.StubServer;

/** The screens that first-commit code opens with no extras: wallet details, certificates, new-message sound. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppFixture.AgreedApplication.class)
public class TitledScreensJobsTest {
    @After
    public void endProcess() {
        AppFixture.endProcess();
    }

    /** The screen the click on view id of a started, as the host would start it. */
    private static <T extends Activity> T open(Activity from, int id, Class<T> type) {
        // The click must start the wanted activity, either directly or among other starts.
        from.findViewById(id).performClick();
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        // Started intents are taken in order until one of the wanted type appears, and the others
        // are dropped. If none matches, the intent ends as null and the assert fails.
        while (intent != null && !type.getName().equals(intent.getComponent().getClassName())) {
            intent = Shadows.shadowOf(from).getNextStartedActivity();
        }
        assertNotNull(type.getName() + " started", intent);
        // Built from the intent the click produced, so the screen gets exactly the extras the
        // click supplied.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String rows(Activity screen) {
        ViewGroup content = screen.findViewById(R.id.screen_content);
        StringBuilder all = new StringBuilder();
        // Each child of screen_content is read as a TextView and gives one line, so every child
        // must be a TextView.
        for (int i = 0; i < content.getChildCount(); i++) {
            all.append(((TextView) content.getChildAt(i)).getText()).append('\n');
        }
        return all.toString();
    }

    @Test
    public void certificatesScreenShowsThePrivateCaTheAppTrusts() throws Exception {
        AppFixture.logIn(AppFixture.USER, AppFixture.PASSWORD);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CertManageActivity certs = open(main, R.id.tv_ca, CertManageActivity.class);
        // The StubServer's CA in PEM form is parsed so the subject and serial shown can be
        // compared with it.
        X509Certificate ca = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(StubServer.getCaCertificatePem().getBytes(StandardCharsets.US_ASCII)));
        AppFixture.waitFor("certificate shown", () -> rows(certs).contains("subject: " + ca.getSubjectX500Principal().getName()));
        // The serial is expected in lowercase hexadecimal from BigInteger.toString(16); for
        // example, 255 is shown as ff.
        assertTrue(rows(certs).contains("serial: " + ca.getSerialNumber().toString(16)));
    }

    @Test
    public void walletDetailsListTheRedPacketsAndTheirKeptState() throws Exception {
        AppFixture.logIn(AppFixture.USER, AppFixture.PASSWORD);
        // nanoTime makes the wallet id unique, so rows left from other tests cannot match.
        String walletId = "tsj-" + System.nanoTime();
        RedPacketMessageBody body = new RedPacketMessageBody();
        body.setCreater(AppFixture.USER);
        body.setWalletid(walletId);
        body.setTitle("Lucky " + walletId);
        body.setStatus("canopen");
        body.setNumber(1);
        // Preparing the red packet message to bob records it, so the wallet details can list it.
        RedPacketSenderFactory.newInstance().prepareSendRedPacketMessage(body, "bob@" + AppFixture.server().getDomain(), "single");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FortuneDetailActivity wallet = open(main, R.id.topRightTV, FortuneDetailActivity.class);
        String row = wallet.getString(R.string.ui_chat_red_packet, body.getTitle());
        AppFixture.waitFor("red packet listed", () -> rows(wallet).contains(row));
        // a tip that no share is left: the details show it opened
        ChatMessage tip = new ChatMessage();
        // The tip carries the status finished for this wallet id, and it is applied
        // asynchronously.
        tip.setRedPacketTipsBody(RedPacketManager.newInstance().parseTips("{\"walletid\":\"" + walletId + "\",\"status\":\"finished\"}"));
        RedPacketManager.newInstance().updateRedPacketStatusByTipsAsync(tip);
        String opened = wallet.getString(R.string.ui_chat_red_packet_opened, body.getTitle());
        RedPacketMessageBody kept = new RedPacketMessageBody();
        kept.setWalletid(walletId);
        ChatMessage probe = new ChatMessage();
        probe.setRedPacketMessageBody(kept);
        // A probe holding only the wallet id is run through handleRedPacketMessageStatus until the
        // status it reads back is finished.
        AppFixture.waitFor("state kept", () -> "finished".equals(((ChatMessage) RedPacketManager.newInstance()
                .handleRedPacketMessageStatus(java.util.Collections.singletonList(probe)).get(0)).getRedPacketMessageBody().getStatus()));
        // A fresh details screen is built so that it reads the updated state instead of the list
        // already shown.
        FortuneDetailActivity again = Robolectric.buildActivity(FortuneDetailActivity.class).setup().get();
        AppFixture.waitFor("opened state", () -> rows(again).contains(opened));
    }

    @Test
    public void loginScreenSoundSettingSendsTheSwitchToTheServer() throws Exception {
        Activity launcher = AppFixture.logIn(AppFixture.USER, AppFixture.PASSWORD).get();
        BeepSettingActivity beep = open(launcher, R.id.beep_set_btn, BeepSettingActivity.class);
        // The sound switch is taken as the second child of screen_content.
        AKSwitchBtn sound = (AKSwitchBtn) ((ViewGroup) beep.findViewById(R.id.screen_content)).getChildAt(1);
        // The current setting is read first, so the click is expected to flip it whichever way it
        // started.
        boolean was = AccountManager.getInstance().getPrivacyMessageNoticeVoiceSwitch();
        assertEquals(was, sound.isChecked());
        sound.performClick();
        AppFixture.waitFor("sound switch at the server", () -> {
            try {
                // Queries user.info with an empty request and compares the pushsoundswitch
                // property, as the string "true" or "false", with the flipped value.
                return String.valueOf(!was).equals(Akeychat.UserInfoResponse.parseFrom(ManagerIQ.query("user.info", IQ.Type.get,
                        Akeychat.UserInfoRequest.newBuilder().build())).getUser().getPropertiesMap().get("pushsoundswitch"));
            } catch (Exception e) {
                // Any error while querying counts as not yet done, so the wait tries again.
                return false;
            }
        });
        // The local setting must match what the server now holds.
        assertEquals(!was, AccountManager.getInstance().getPrivacyMessageNoticeVoiceSwitch());
    }
}
