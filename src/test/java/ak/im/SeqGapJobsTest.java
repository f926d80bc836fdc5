/*
 * Checks that a group message the client never received is fetched once a later message shows a
 * gap in the seqs. The test seeds two members and a group, logs in as one member, waits until the
 * session has a fetched last seq and the chat screen shows the first message. It then has the
 * server lose one message and send the next. The app's one-minute wait runs on RxJava's
 * computation scheduler, which the test swaps for a TestScheduler it advances by hand; stored
 * reads the message table in seq order to check the result.
 */
package ak.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import ak.application.AKApplication;
import ak.db.DatabaseHelper;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.ui.activity.GroupChatActivity;
import ak.im.utils.AkeyChatUtils;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.Scheduler;
import io.reactivex.schedulers.TestScheduler;

/**
 * A group message lost on its way (the stand-in stores it and its seq, no member gets it): when the next one
 * arrives past the session's fetched last seq, the app pulls the missing one from the server a minute later.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppFixture.AgreedApplication.class)
public class SeqGapJobsTest {
    private static final String GROUP = "gapped";
    private static final String JID = GROUP + "@conference.imstub.local";

    @BeforeClass
    public static void seed() throws Exception {
        if (!AppFixture.unseeded(SeqGapJobsTest.class)) return;
        AppFixture.server().addAccount("gapa", "pw-gapa", "13900001101");
        AppFixture.server().addAccount("gapb", "pw-gapb", "13900001102");
        AppFixture.server().addGroup(GROUP, "gapa", "gapb");
    }

    @Before
    public void setUp() {
        // Ends any process left by earlier tests, then mounts storage and sets the app's root path
        // before the login.
        AppFixture.endProcess();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AKApplication.initRootPath();
    }

    @After
    public void tearDown() {
        // Both the scheduler handler and the static security flag outlive a test in this one
        // process, so they are put back here.
        RxJavaPlugins.setComputationSchedulerHandler(null);
        ReflectionHelpers.setStaticField(AKeyManager.class, "security", false);
        AppFixture.endProcess();
    }

    /**
     * Contents of the group's rows in im_msg_his, ordered by seq_no.
     */
    private static List<String> stored() {
        return DatabaseHelper.getDataBaseHelper().queryForList((c, i) -> c.getString(0),
                "SELECT content FROM im_msg_his WHERE with=? ORDER BY seq_no", new String[]{JID});
    }

    /**
     * True when a TextView whose text equals the given text exactly is shown; a match that is
     * hidden ends the search with false, and other branches are searched only below view groups.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view.isShown();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void lostMessageIsPulledAMinuteAfterTheNextArrives() throws Exception {
        // The nanoTime suffix makes each text unique to this run, so rows left on the server by
        // earlier runs do not match.
        String before = "before " + System.nanoTime(), lost = "lost " + System.nanoTime(), next = "next " + System.nanoTime();
        AppFixture.server().sendGroupText(GROUP, "gapa", before);
        Activity home = AppFixture.logIn("gapb", "pw-gapb").get();
        AppFixture.waitFor("newest page with the login", () -> stored().contains(before)
                && SessionManager.getInstance().getAKSession(JID).getFetchedLastSeqNo() > 0);
        AppFixture.waitFor("in the room", () -> GroupManager.getInstance().getMUC(JID).isJoined());
        // Set through reflection before the chat opens; tearDown sets it back to false.
        ReflectionHelpers.setStaticField(AKeyManager.class, "security", true);
        AkeyChatUtils.startChatActivity(home, JID, null, "group", null);
        GroupChatActivity chat = Robolectric.buildActivity(GroupChatActivity.class,
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        AppFixture.waitFor("shown", () -> shows(chat.getWindow().getDecorView(), before));

        // the minute the app waits passes on a clock of the test's own, once the app has set its wait on it (after
        // the save the test sees, on another thread)
        AtomicInteger waits = new AtomicInteger();
        TestScheduler clock = new TestScheduler();
        // Every worker created counts as a wait set by the app; it comes from the test clock, so
        // its delays fire only when the clock is advanced.
        RxJavaPlugins.setComputationSchedulerHandler(s -> new Scheduler() {
            @Override
            public Worker createWorker() {
                waits.incrementAndGet();
                return clock.createWorker();
            }
        });
        AppFixture.server().loseGroupText(GROUP, "gapa", lost);
        AppFixture.server().sendGroupText(GROUP, "gapa", next);
        AppFixture.waitFor("next arrives", () -> stored().contains(next));
        // Until the pull happens, only the next message is stored.
        assertFalse(stored().contains(lost));

        AppFixture.waitFor("lost one pulled", () -> {
            // The clock moves only once a wait has been set, so the minute passes after the app
            // schedules it; each poll after that adds one more minute.
            if (waits.get() > 0) clock.advanceTimeBy(1, TimeUnit.MINUTES);
            return stored().contains(lost);
        });
        List<String> rows = stored();
        // The last three rows in seq order must be before, lost, next: the pulled message lands
        // between the two delivered ones.
        assertEquals(Arrays.asList(before, lost, next), rows.subList(rows.size() - 3, rows.size()));
        AppFixture.waitFor("and shown", () -> shows(chat.getWindow().getDecorView(), lost));
    }
}
