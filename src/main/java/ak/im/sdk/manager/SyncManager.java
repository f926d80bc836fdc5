/*
 * Brings the local lists up to date with the server after a login or reconnect. syncAll gets the
 * server's version for each list key and compares it with the one stored in sync_info (-1 when
 * none is stored); for each mismatch it calls syncList and stores the new version only after that
 * succeeds, so a list whose fetch throws keeps its old version and is fetched again on the next
 * sync. updateSyncInfo is public as well, for storing a version directly. Every table access runs
 * createTable first, so the table exists before any read or write.
 */
package ak.im.sdk.manager;

import android.content.ContentValues;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;

import java.util.List;

import ak.db.DatabaseHelper;
import ak.im.utils.EventBusHelper;
import ak.im.utils.Log;
import events.GroupSyncFinishEvent;
import iq.ManagerIQ;

/**
 * 同步管理: after login, asks the server for the version of each of the user's lists and
 * re-fetches the lists whose version differs from the one stored in the table "sync_info".
 */
public class SyncManager {
    private static final String TAG = "SyncManager";
    private static final String TABLE = "sync_info";

    private static final class Holder {
        private static final SyncManager INSTANCE = new SyncManager();
    }

    public static SyncManager getSingleton() {
        return Holder.INSTANCE;
    }

    private SyncManager() {
    }

    /**
     * @return 0 when every changed list was fetched, 1 when the version query or a fetch failed
     */
    public int syncAll(boolean isReconnection) {
        Log.i(TAG, "sync all, reconnection:" + isReconnection);
        Akeychat.SyncVersionsResponse response;
        try {
            // A failed query or an unparsable reply returns 1 before any list is fetched.
            response = Akeychat.SyncVersionsResponse.parseFrom(ManagerIQ.query("sync.versions", IQ.Type.get, null));
        } catch (Exception e) {
            Log.w(TAG, "query sync versions failed:" + e.getMessage());
            return 1;
        }
        // A nonzero return code from the server counts as failure too.
        if (response.getResult().getReturnCode() != 0) {
            Log.w(TAG, "sync versions refused:" + response.getResult().getDescription());
            return 1;
        }
        int failed = 0;
        for (Akeychat.SyncVersion version : response.getVersionsList()) {
            String key = version.getKey();
            // For example stored 5 and server 5 skip the list; server 6 fetches it and then stores
            // 6; a key never stored reads as -1 and is fetched.
            if (version.getVersion() == getSyncVersion(key)) {
                continue;
            }
            try {
                // The version is stored only after syncList returns, so a throwing fetch leaves
                // the stored version unchanged.
                syncList(key, version.getVersion());
                updateSyncInfo(key, version.getVersion());
            } catch (Exception e) {
                // One failing list does not stop the others; any failure makes the result 1.
                failed++;
                Log.w(TAG, "sync " + key + " failed:" + e.getMessage());
            }
        }
        return failed == 0 ? 0 : 1;
    }

    private void syncList(String key, long version) throws Exception {
        switch (key) {
            case "group_list":
                GroupManager.getInstance().syncGroupsListInfo(version);
                // Posted only after the group list sync returns without throwing.
                EventBusHelper.sendEvent(new GroupSyncFinishEvent());
                break;
            case "channel_list":
                Log.i(TAG, "channels:" + ChannelManager.getSingleton().syncChannels());
                break;
            case "bot_list":
                Log.i(TAG, "bots:" + BotManager.getSingleton().syncBots());
                break;
            case "emoticon_list":
                Log.i(TAG, "emoticons:" + EmoticonManager.Companion.getInstance().syncEmoticons());
                break;
            default:
                // Keys with no fetcher are only logged, yet syncAll still stores their new
                // version.
                Log.i(TAG, "nothing to fetch for " + key);
        }
    }

    /**
     * Stores the version of one list (e.g. "my_public_info" after the user changed it himself, so the
     * next sync does not fetch it again).
     */
    public void updateSyncInfo(String key, long version) {
        DatabaseHelper db = DatabaseHelper.getDataBaseHelper();
        createTable(db);
        ContentValues values = new ContentValues();
        values.put("version", version);
        // Updates the row for the key and inserts it only when no row matched, so each key keeps
        // one row.
        if (db.update(TABLE, values, "key=?", new String[]{key}) == 0) {
            values.put("key", key);
            db.insert(TABLE, values);
        }
    }

    private long getSyncVersion(String key) {
        DatabaseHelper db = DatabaseHelper.getDataBaseHelper();
        createTable(db);
        List<Long> versions = db.queryForList((cursor, index) -> cursor.getLong(0),
                "SELECT version FROM " + TABLE + " WHERE key=?", new String[]{key});
        // -1 stands for a key with no stored version.
        return versions.isEmpty() ? -1 : versions.get(0);
    }

    private static void createTable(DatabaseHelper db) {
        // IF NOT EXISTS makes repeated calls harmless, and the key column as primary key allows
        // one row per list.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (key TEXT PRIMARY KEY, version INTEGER)");
    }
}
