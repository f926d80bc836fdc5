/*
 * Robolectric tests that run the app against AppFixture's server and check two kinds of chat
 * message. A group vote's message shows in the session list's preview and, when clicked in the
 * group chat, opens VoteInfoActivity for that vote. An approval notice is named and previewed in
 * the session list, and its bubble lists the approval's form fields. Accounts, the group and the
 * workflow are seeded once per class. Each test then runs in a fresh process, and the static
 * security flag the tests set is reset afterwards. The helpers bind adapter rows and walk view
 * trees to find a message's row or a piece of text.
 */
package ak.im;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import java.util.function.Predicate;
import ak.im.module.ChatMessage;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.WorkflowManager;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.GroupChatActivity;
import ak.im.ui.activity.VoteInfoActivity;
import ak.im.utils.AkeyChatUtils;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A group vote's message in the group chat opens the vote; an approval notice shows the approval's form. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppFixture.AgreedApplication.class)
public class VoteApprovalMessagesJobsTest {
    @BeforeClass
    public static void accounts() throws Exception {
        // Seeding runs only when unseeded reports true for this class; otherwise the server data
        // from an earlier run is reused.
        if (!AppFixture.unseeded(VoteApprovalMessagesJobsTest.class)) return;
        AppFixture.server().addAccount("vera", "pw5", "13800001505");
        AppFixture.server().addGroup("picnic", "vera", AppFixture.USER);
        // Each field spec has three slash-separated parts. The approval test expects the second
        // part of "reason" as the form's key text, and expects the number field "days" to keep its
        // fraction.
        AppFixture.server().addWorkflow("leave", "Leave", "who/Applicant/applicant", "reason/Reason/text", "cc/Copy to/user", "days/Days/number");
    }

    @Before
    public void setUp() throws Exception {
        // Set before newProcess so the new process starts with external storage reported as
        // mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppFixture.newProcess();
    }

    @After
    public void tearDown() {
        // security is a static field, so without this reset a test that turned it on would leave
        // it on for later tests in the same JVM.
        ReflectionHelpers.setStaticField(AKeyManager.class, "security", false);
        AppFixture.endProcess();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The row the chat shows for the first message that matches, as the list binds it. */
    private static View bubble(Activity chat, Predicate<ChatMessage> which) {
        // Rows are created and bound one by one through the adapter instead of being read from the
        // list's children. This finds a message wherever it sits in the list, whether or not it
        // has been laid out.
        RecyclerView list = chat.findViewById(R.id.chat_message_list);
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            // The match relies on the adapter storing the row's ChatMessage as the item view's
            // tag; rows without such a tag are skipped.
            if (row.itemView.getTag() instanceof ChatMessage && which.test((ChatMessage) row.itemView.getTag())) {
                return row.itemView;
            }
        }
        // Null when there is no adapter yet or no message matches, so waitFor keeps polling.
        return null;
    }

    private static View withText(View root, String text) {
        // A substring match, searched depth-first, so the first matching TextView in child order
        // wins.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void aVoteInTheGroupChatOpensTheVote() throws Exception {
        Activity home = AppFixture.logIn(AppFixture.USER, AppFixture.PASSWORD).get();
        // the group chat shows its messages in security mode (see GroupChatJobsTest)
        ReflectionHelpers.setStaticField(AKeyManager.class, "security", true);
        long id = AppFixture.server().addVote("picnic", "vera", "Which park?", 1, "ALL", "North", "South");
        // The group's JID is the group name plus "@conference." and the server's domain;
        // voteMessages looks up history rows by this JID.
        String groupJid = "picnic@conference." + AppFixture.server().getDomain();
        // Waits until the vote message is stored in im_msg_his before any screen is opened.
        AppFixture.waitFor("the vote's message kept", () -> !voteMessages(groupJid).isEmpty());
        // the session list previews the vote in the bubble's words
        ak.im.ui.activity.MainActivity main = Robolectric.buildActivity(ak.im.ui.activity.MainActivity.class).setup().get();
        // The expected preview is the ui_chat_vote string formatted with the vote's question.
        AppFixture.waitFor("vote preview", () -> withText(main.getSessionFragment().getView(), main.getString(R.string.ui_chat_vote, "Which park?")) != null);
        AkeyChatUtils.startChatActivity(home, groupJid, null, "group", null);
        // startChatActivity starts from the home activity, so the intent is taken from the
        // application's queue of started activities and then used to build the group chat.
        GroupChatActivity chat = Robolectric.buildActivity(GroupChatActivity.class, shadowOf(app()).getNextStartedActivity()).setup().get();
        // A one-element array lets the waitFor lambda hand the found view back out.
        View[] vote = new View[1];
        // Only rows whose message type is muc_vote are considered, and within that row the view
        // showing the question is the one clicked.
        AppFixture.waitFor("the vote's message", () -> (vote[0] = withText(bubble(chat, m -> "muc_vote".equals(m.getType())), "Which park?")) != null);
        vote[0].performClick();
        Intent open = shadowOf(chat).getNextStartedActivity();
        assertEquals(VoteInfoActivity.class.getName(), open.getComponent().getClassName());
        // The default of 0 makes a missing extra fail, unless the vote's id were itself 0.
        assertEquals(id, open.getLongExtra("vote_id", 0));
        assertEquals("picnic", open.getStringExtra("aim_group"));
    }

    @Test
    public void anApprovalNoticeShowsTheApprovalsForm() throws Exception {
        // an approval of alice's leave: the stand-in keeps its notice in her session with notification_workflow
        AppFixture.server().addApproval("leave", "who=" + AppFixture.USER, "reason=dentist", "cc=bob", "days=1.5");
        AppFixture.logIn(AppFixture.USER, AppFixture.PASSWORD);
        AppFixture.waitFor("workflows", () -> WorkflowManager.WorkflowStateHolder.getInstance().getLoadSuccess());
        // the session list names the row as the session menu does, and previews the notice by that title (in security mode, as it lists approvals)
        ReflectionHelpers.setStaticField(AKeyManager.class, "security", true);
        ak.im.ui.activity.MainActivity main = Robolectric.buildActivity(ak.im.ui.activity.MainActivity.class).setup().get();
        String title = main.getString(R.string.title_approval_notice);
        AppFixture.waitFor("approval row", () -> MainScreenJobsTest.sessionRow(main, title) != null);
        java.util.ArrayList<View> named = new java.util.ArrayList<>();
        MainScreenJobsTest.sessionRow(main, title).findViewsWithText(named, title, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(2, named.size());
        String with = "notification_workflow@" + AppFixture.server().getDomain();
        // The approval chat is opened directly with the notification_workflow JID and the
        // approval_notice chat type, not through the session list.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(app(), ChatActivity.class)
                .putExtra("message.prop.chattype", "approval_notice").putExtra("aim_user", with)).setup().get();
        View[] row = new View[1];
        AppFixture.waitFor("the notice", () -> (row[0] = bubble(chat, m -> "notification".equals(m.getType()))) != null);
        // The first RecyclerView found depth-first inside the notice's row is taken as the list of
        // form fields.
        RecyclerView details = (RecyclerView) withClass(row[0], RecyclerView.class);
        // The approval was given four fields, yet exactly two rows are expected here; positions 0
        // and 1 are checked below as reason and days.
        assertEquals(2, details.getAdapter().getItemCount());
        // One holder of view type 0 is reused for both positions, which assumes both rows share
        // that type.
        RecyclerView.ViewHolder field = details.getAdapter().createViewHolder(details, 0);
        details.getAdapter().bindViewHolder(field, 0);
        assertEquals("Reason: ", ((TextView) field.itemView.findViewById(R.id.tv_approval_key)).getText().toString());
        assertEquals("dentist", ((TextView) field.itemView.findViewById(R.id.tv_approval_value)).getText().toString());
        // a number keeps its fraction
        details.getAdapter().bindViewHolder(field, 1);
        assertEquals("1.5", ((TextView) field.itemView.findViewById(R.id.tv_approval_value)).getText().toString());
    }

    private static java.util.List<String> voteMessages(String groupJid) {
        // Only whether any row exists matters to the caller; each row's unique_id is read just to
        // build the list.
        return ak.db.DatabaseHelper.getDataBaseHelper().queryForList((c, i) -> c.getString(0),
                "SELECT unique_id FROM im_msg_his WHERE with=? AND type='muc_vote'", new String[]{groupJid});
    }

    private static View withClass(View root, Class<?> type) {
        // isInstance also matches subclasses of the given type; the search is depth-first and
        // returns the first match.
        if (type.isInstance(root)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withClass(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
