/*
 * Tracks the single secure chat that may be active: its id, its peer JID, whether it was accepted
 * and the peer's heartbeat, in volatile fields of the singleton read from timer threads. startRing
 * sets the peer and plays the default ringtone until stopRing or a 30-second timer ends it. After
 * each heartbeat sent, startmOutHeartCheck arms a 30-second check, and three misses in a row end
 * the chat, delete the stored messages and broadcast a cancelled call state. Setting the id to
 * null resets the chat state. The message methods read and write the table unstable_msg_his,
 * tagging each saved row with the active chat id as owner.
 */
package ak.im.sdk.manager;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ak.db.DatabaseHelper;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.UnStableCallInfo;
import ak.im.receiver.UnStableChatStatusReceiver;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;
import app.AppContextProvider;
import constant.ActionConstants;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The secure ("unstable", burn-after-call) chat: the one active call (its id and peer), its
 * ringing and heartbeat, and its messages, kept apart in the table "unstable_msg_his" and
 * deleted when the chat ends.
 */
public class UnstableChatManager {
    private static final String TAG = "UnstableChatManager";
    /** Seconds to wait for the peer's heartbeat, and missed heartbeats that end the chat. */
    private static final int HEART_TIMEOUT = 30;
    private static final int HEART_MISSES = 3;
    /**
     * Ringing stops by itself after this many seconds.
     */
    private static final int RING_SECONDS = 30;

    private static final UnstableChatManager instance = new UnstableChatManager();

    public static UnstableChatManager getIntance() {
        return instance;
    }

    /**
     * Null while no secure chat is active.
     */
    private volatile String mActiveUnstableChatID;
    private volatile String mActiveUnstableChatJID;
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private volatile long mLastActiveMsgTime;
    private volatile boolean accepted;
    private volatile boolean recvHeart;
    private volatile int recvHeartCount;
    /**
     * The ringtone and its timer are touched only inside the synchronized startRing and stopRing.
     */
    private Ringtone ringtone;
    private Disposable ringTimer;
    /**
     * Replaced on each heartbeat check, and disposed when the chat ends.
     */
    private Disposable heartTimer;

    private UnstableChatManager() {
    }

    public String getmActiveUnstableChatID() {
        return mActiveUnstableChatID;
    }

    /** null ends the active chat. */
    public void setmActiveUnstableChatID(String id) {
        mActiveUnstableChatID = id;
        // Ending resets the peer, the accepted flag and the miss count, and disposes the pending
        // heartbeat check so it cannot fire for a chat that has ended.
        if (id == null) {
            mActiveUnstableChatJID = null;
            accepted = false;
            recvHeartCount = 0;
            if (heartTimer != null) {
                heartTimer.dispose();
            }
        }
    }

    /** The peer of the active chat (known once the call rings). */
    public String getmActiveUnstableChatJID() {
        return mActiveUnstableChatJID;
    }

    /** The active chat's id when it is with peerJid, else null. */
    public String getUnstableChatOwner(String myJid, String peerJid) {
        return hasActiveUnstableChat(myJid, peerJid) ? mActiveUnstableChatID : null;
    }

    public boolean hasActiveUnstableChat(String me, String peer) {
        String id = mActiveUnstableChatID;
        String jid = mActiveUnstableChatJID;
        // A null peer matches any peer, because the peer is known only once the call rings;
        // otherwise the user names StringUtils.getUserNameByJid takes from both JIDs must be
        // equal.
        return id != null && (jid == null || StringUtils.getUserNameByJid(jid).equals(StringUtils.getUserNameByJid(peer)));
    }

    public long getmLastActiveMsgTime() {
        return mLastActiveMsgTime;
    }

    public void setmLastActiveMsgTime(long time) {
        mLastActiveMsgTime = time;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }

    // ---- ringing ----

    /** Rings for the call with to (who becomes the active peer) until stopped or 30 s passed. */
    public synchronized void startRing(String to) {
        // The peer is set before stopRing, so it is set even when no ringtone can play.
        mActiveUnstableChatJID = to;
        // Stops any earlier ringing and its timer, so two ringtones never overlap.
        stopRing();
        try {
            ringtone = RingtoneManager.getRingtone(AppContextProvider.get(),
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            if (ringtone != null) {
                ringtone.play();
            }
        } catch (Exception e) {
            // A missing or failing ringtone is only logged; the 30-second timer is armed all the
            // same.
            Log.w(TAG, "no ringtone:" + e.getMessage());
        }
        // The timer fires on an io thread and calls the synchronized stopRing.
        ringTimer = Observable.timer(RING_SECONDS, TimeUnit.SECONDS, Schedulers.io()).subscribe(t -> stopRing());
    }

    public synchronized void stopRing() {
        if (ringTimer != null) {
            ringTimer.dispose();
            ringTimer = null;
        }
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
    }

    // ---- heartbeat ----

    public void setRecvHeart(boolean received) {
        recvHeart = received;
        // A received heartbeat resets the miss count, so only misses in a row count toward ending
        // the chat.
        if (received) {
            recvHeartCount = 0;
        }
    }

    public void setRecvHeartCount(int count) {
        recvHeartCount = count;
    }

    /**
     * After a heartbeat was sent: when the peer shows no sign of life within 30 s, that counts as
     * missed; the third miss in a row ends the chat.
     */
    public void startmOutHeartCheck() {
        // Cancels the earlier check, so at most one is pending.
        if (heartTimer != null) {
            heartTimer.dispose();
        }
        heartTimer = Observable.timer(HEART_TIMEOUT, TimeUnit.SECONDS, Schedulers.io()).subscribe(t -> {
            String id = mActiveUnstableChatID;
            // Nothing happens when a heartbeat was received or the chat has already ended;
            // recvHeart changes only through setRecvHeart.
            if (recvHeart || id == null) {
                return;
            }
            recvHeartCount++;
            Log.w(TAG, "heartbeat missed " + recvHeartCount + " times");
            // For example misses 1 and 2 only log; the third brings the count to 3, which ends the
            // chat.
            if (recvHeartCount >= HEART_MISSES) {
                // Peer and id are read before setmActiveUnstableChatID(null) clears them, so the
                // broadcast can still name both.
                String peer = mActiveUnstableChatJID;
                setmActiveUnstableChatID(null);
                // Removes every row of the table, not only this chat's.
                deleteAllUnstableMessage();
                Intent it = new Intent(ActionConstants.ACTION_UNSTABLE_CALL_STATE);
                it.putExtra(UnStableChatStatusReceiver.callStateKey, new UnStableCallInfo(peer, "callstate_canncle", id));
                AppContextProvider.get().sendBroadcast(it);
            }
        });
    }

    // ---- messages ----

    private static DatabaseHelper db() {
        return DatabaseHelper.getDataBaseHelper();
    }

    /** Keeps a message of the active chat; returns its row id (-1 when it could not). */
    public long saveUnstableMessage(ChatMessage msg) {
        if (db() == null) {
            return -1;
        }
        ContentValues v = values(msg);
        v.put("unique_id", msg.getUniqueId());
        // The owner is the chat id active at save time, null when none is active.
        v.put("owner", mActiveUnstableChatID);
        return db().insert("unstable_msg_his", v);
    }

    public void updateUnStableIMMessage(ChatMessage msg) {
        if (db() != null) {
            // values(msg) leaves out unique_id and owner, so an update keeps both.
            db().update("unstable_msg_his", values(msg), "unique_id=?", new String[]{msg.getUniqueId()});
        }
    }

    public ChatMessage getUnstableMessageByUniqueID(String uniqueId) {
        if (db() == null) {
            return null;
        }
        return db().queryForObject(UnstableChatManager::readMessage, "SELECT * FROM unstable_msg_his WHERE unique_id=?",
                new String[]{uniqueId});
    }

    /** The messages of the chat with this id, oldest first. */
    public List<ChatMessage> getUnstableMessages(String owner) {
        if (db() == null || owner == null) {
            return new ArrayList<>();
        }
        // Ordering by timestamp, then _id, keeps messages with equal timestamps in insert order.
        return db().queryForList(UnstableChatManager::readMessage,
                "SELECT * FROM unstable_msg_his WHERE owner=? ORDER BY timestamp, _id", new String[]{owner});
    }

    public void updateReadStatusByUniqueID(String uniqueId, String status) {
        if (db() != null) {
            ContentValues v = new ContentValues();
            v.put("readStatus", status);
            db().update("unstable_msg_his", v, "unique_id=?", new String[]{uniqueId});
        }
    }

    public void deleteAllUnstableMessage() {
        if (db() != null) {
            db().deleteAllDataInTable("unstable_msg_his");
        }
    }

    private static ContentValues values(ChatMessage msg) {
        ContentValues v = new ContentValues();
        v.put("with", msg.getWith());
        v.put("src", msg.getFrom());
        v.put("dir", msg.getDir());
        v.put("type", msg.getType());
        v.put("status", msg.getStatus());
        v.put("readStatus", msg.getReadStatus());
        v.put("content", msg.getContent());
        // Stored as the string from dumps(true), which readMessage turns back through
        // Attachment.loads.
        v.put("attachment", msg.getAttachment() == null ? null : msg.getAttachment().dumps(true));
        v.put("timestamp", msg.getTimestamp());
        return v;
    }

    /**
     * Columns are found by name, so the column order of SELECT * does not matter; the row index is
     * not used and the chat type is always set to unstable.
     */
    private static ChatMessage readMessage(Cursor c, int index) {
        ChatMessage m = new ChatMessage();
        m.setId(c.getString(c.getColumnIndexOrThrow("_id")));
        m.setUniqueId(c.getString(c.getColumnIndexOrThrow("unique_id")));
        m.setWith(c.getString(c.getColumnIndexOrThrow("with")));
        m.setFrom(c.getString(c.getColumnIndexOrThrow("src")));
        m.setDir(c.getString(c.getColumnIndexOrThrow("dir")));
        m.setType(c.getString(c.getColumnIndexOrThrow("type")));
        m.setStatus(c.getString(c.getColumnIndexOrThrow("status")));
        m.setReadStatus(c.getString(c.getColumnIndexOrThrow("readStatus")));
        m.setContent(c.getString(c.getColumnIndexOrThrow("content")));
        m.setTimestamp(c.getString(c.getColumnIndexOrThrow("timestamp")));
        m.setChatType("unstable");
        m.setUnStableChatOwner(c.getString(c.getColumnIndexOrThrow("owner")));
        String attachment = c.getString(c.getColumnIndexOrThrow("attachment"));
        // A null or empty attachment column leaves the message without an attachment.
        if (!TextUtils.isEmpty(attachment)) {
            m.setAttachment(Attachment.loads(attachment));
        }
        return m;
    }
}
