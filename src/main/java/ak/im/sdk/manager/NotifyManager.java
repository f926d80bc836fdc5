/*
 * Posts and clears the app's Android notifications, and deletes or marks read the stored friend
 * and group notices. A chat notification gets an id derived from its key (a user JID or a group
 * name), and that key is recorded in notifiedChats so the clear methods can cancel chat
 * notifications alone, apart from the two fixed ids for secure-chat messages and calls. Both
 * dispatch methods build a target Intent and hand it to the private notify, which creates the
 * channel when needed and wraps the target in a JumpActivity launch. The notice methods depend on
 * init having supplied a DatabaseHelper; before that they do nothing or report false.
 */
package ak.im.sdk.manager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ak.db.DatabaseHelper;
import ak.im.R;
import ak.im.module.Group;
import ak.im.module.UnStableCallInfo;
import ak.im.module.User;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.JumpActivity;
import ak.im.ui.activity.UnStableInCallScreen;
import ak.im.utils.Log;
import app.AppContextProvider;
import io.reactivex.Observable;

/**
 * The app's notifications (new messages per chat, secure-chat calls) and the stored friend and
 * group notices (table "notice").
 */
public class NotifyManager {
    private static final String TAG = "NotifyManager";
    /**
     * Created on the first notify on Android 8 and later, and reused after that.
     */
    private static final String CHANNEL_ID = "akey_messages";
    /**
     * Fixed ids 1 and 2 lie below 1000, so no id made by idOf can equal them.
     */
    private static final int UNSTABLE_MESSAGE_ID = 1;
    private static final int UNSTABLE_CALL_ID = 2;
    private static final NotifyManager instance = new NotifyManager();

    public static NotifyManager getInstance() {
        return instance;
    }

    /**
     * Null until init is called; every notice method checks it first.
     */
    private DatabaseHelper dbHelper;
    /** Chats (JIDs) with a message notification showing. */
    private final Set<String> notifiedChats = ConcurrentHashMap.newKeySet();

    private NotifyManager() {
    }

    public void init(DatabaseHelper helper) {
        dbHelper = helper;
    }

    private static NotificationManager system() {
        return (NotificationManager) AppContextProvider.get().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Keeps the low 20 bits of the hash (0 to 1048575) and adds 1000, so ids run from 1000 to
     * 1049575; for example a hash of -1 gives 1048575 + 1000 = 1049575.
     */
    private static int idOf(String with) {
        return 1000 + (with.hashCode() & 0xfffff);
    }

    /** Every notification of the app, messages and calls. */
    public void clearAllMessageNotify() {
        // cancelAll also removes the fixed-id secure-chat notifications, and the set is emptied so
        // it matches what is showing.
        system().cancelAll();
        notifiedChats.clear();
    }

    /** The notifications of every chat. */
    public void clearMessageNotify() {
        // Only chats recorded in notifiedChats are cancelled; the secure-chat notifications with
        // ids 1 and 2 stay.
        for (String with : notifiedChats) {
            system().cancel(idOf(with));
        }
        notifiedChats.clear();
    }

    public void clearUnstableMessageNotify() {
        system().cancel(UNSTABLE_MESSAGE_ID);
    }

    public void clearUnstableAndUCallMessageNotify() {
        system().cancel(UNSTABLE_MESSAGE_ID);
        system().cancel(UNSTABLE_CALL_ID);
    }

    public void clearIMMessageNotify(User user) {
        if (user != null) {
            clearIMMessageNotify(user.getJID());
        }
    }

    public void clearIMMessageNotify(String with) {
        // remove returns false when the chat was never recorded, and then cancel is skipped; a
        // null key does nothing.
        if (with != null && notifiedChats.remove(with)) {
            system().cancel(idOf(with));
        }
    }

    /** Tells of something the user did in the group: the group's name, the user's name. */
    public void dispatchIMGroupMessageNotify(Group group, User who, boolean sound, boolean vibrate) {
        // Nothing is shown when the account's normal-message switch is off.
        if (group == null || !AccountManager.getInstance().isNormalMessageSwitch()) {
            return;
        }
        String text = who == null ? "" : who.getDisplayName();
        // Recorded under the group name, the same key idOf uses, so clearIMMessageNotify with that
        // name and clearMessageNotify can cancel it.
        notifiedChats.add(group.getName());
        Intent chat = new Intent(AppContextProvider.get(), ChatActivity.class).putExtra("message.prop.chattype", "group")
                .putExtra("aim_group", group.getName());
        // The id stays the same for a group, so a new message replaces that group's earlier
        // notification instead of adding another.
        notify(idOf(group.getName()), group.getNickName(), text, sound, vibrate, chat);
    }

    /** A secure-chat call is coming in (or going on) with the peer of info. */
    public void dispatchUnStableInCallNotify(UnStableCallInfo info) {
        if (!AccountManager.getInstance().isSipMessageSwitch()) {
            return;
        }
        // The title falls back to the raw JID when no user is known for it.
        User peer = UserManager.getInstance().getUserInfoByName(info.getJID());
        String title = peer == null ? info.getJID() : peer.getDisplayName();
        Intent call = new Intent(AppContextProvider.get(), UnStableInCallScreen.class).putExtra("unstablecallinfo_key", info);
        // The fixed id means a later call notification replaces an earlier one; sound and
        // vibration are always requested.
        notify(UNSTABLE_CALL_ID, title, AppContextProvider.get().getString(R.string.request_a_security_session), true, true, call);
    }

    /** A tap opens target through the trampoline (JumpActivity), which closes a stale copy of a chat. */
    private void notify(int id, String title, String text, boolean sound, boolean vibrate, Intent target) {
        Context context = AppContextProvider.get();
        NotificationManager nm = system();
        // Notification channels exist from Android 8 (O); the channel is created only when it is
        // missing, with high importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        }
        // The target is carried as an extra of the JumpActivity intent; both get NEW_TASK because
        // they are started from outside any activity.
        Intent launch = new Intent(context, JumpActivity.class)
                .putExtra("anVtcF9pbnRlbnQ=", target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
        builder.setSmallIcon(android.R.drawable.stat_notify_chat).setContentTitle(title).setContentText(text)
                .setAutoCancel(true);
        if (launch != null) {
            // Using the notification id as request code gives each chat its own PendingIntent; a
            // repeat for the same id has its extras replaced through FLAG_UPDATE_CURRENT.
            builder.setContentIntent(PendingIntent.getActivity(context, id, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // For example sound true and vibrate false gives DEFAULT_SOUND alone; both false give 0,
        // and setDefaults is skipped.
        int defaults = (sound ? Notification.DEFAULT_SOUND : 0) | (vibrate ? Notification.DEFAULT_VIBRATE : 0);
        if (defaults != 0) {
            builder.setDefaults(defaults);
        }
        // Posting with an id already showing replaces that notification.
        nm.notify(id, builder.build());
    }

    // ---- friend and group notices ----

    public void delNoticeByWith(String with) {
        if (dbHelper != null) {
            dbHelper.deleteByCondition("notice", "with=?", new String[]{with});
        }
    }

    /** type "friend" or "group". */
    public void delNoticeByType(String type) {
        if (dbHelper != null) {
            dbHelper.deleteByCondition("notice", "type=?", new String[]{type});
        }
    }

    /** Marks every notice read, with their session. */
    public Observable<Boolean> setAllReadWithRX() {
        // Runs only when subscribed, on the subscriber's scheduler; emits false when init has not
        // been called.
        return Observable.fromCallable(() -> {
            if (dbHelper == null) {
                return false;
            }
            dbHelper.execSQL("UPDATE notice SET read=1");
            // The notice session is cleared only after every notice row has been marked read.
            SessionManager.getInstance().clearNoticeSession();
            Log.i(TAG, "notices read");
            return true;
        });
    }
}
