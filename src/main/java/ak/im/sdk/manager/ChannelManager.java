/*
 * Keeps the followed channels in memory and in the "channels" table. init creates the table if
 * needed and loads the stored rows. loadArticlesFromServer runs syncChannels on a background
 * thread; the sync replaces the map and the table with the server's list and carries over each
 * channel's stick time. stickChannel is the only writer of stick times, and the getters read only
 * the map.
 */
package ak.im.sdk.manager;

import android.content.ContentValues;
import android.database.Cursor;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ak.db.DatabaseHelper;
import ak.im.module.AKChannel;
import ak.im.utils.Log;
import iq.ManagerIQ;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

/**
 * 频道管理: the channels the user follows. The list is kept in the table "channels" (the server's
 * ChannelInfo plus the local stick time) and in memory, keyed by channel name.
 */
public class ChannelManager {
    private static final String TAG = "ChannelManager";
    private static final String TABLE = "channels";

    /**
     * Created on the first getSingleton call; class initialization makes this thread-safe without
     * locking.
     */
    private static final class Holder {
        private static final ChannelManager INSTANCE = new ChannelManager();
    }

    public static ChannelManager getSingleton() {
        return Holder.INSTANCE;
    }

    /**
     * Keyed by the bare channel name; init and syncChannels rebuild it, and the lookups read it.
     */
    private final Map<String, AKChannel> channels = new ConcurrentHashMap<>();

    private ChannelManager() {
    }

    /**
     * Loads the followed channels stored for the current account.
     */
    public void init() {
        DatabaseHelper db = DatabaseHelper.getDataBaseHelper();
        // Within this class only init creates the table, so init must run before syncChannels or
        // stickChannel writes to it.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (name TEXT PRIMARY KEY, info BLOB, stick_time INTEGER DEFAULT 0)");
        channels.clear();
        // readChannel returns null for a row it cannot parse; such rows are skipped, not deleted.
        List<AKChannel> list = db.queryForList(ChannelManager::readChannel, "SELECT info, stick_time FROM " + TABLE, null);
        for (AKChannel channel : list) {
            if (channel != null) {
                channels.put(channel.name, channel);
            }
        }
        Log.i(TAG, "local channels:" + channels.size());
    }

    /**
     * Fetches the followed channels, with their article info, from the server in the background and
     * replaces the stored list (stick times stay).
     */
    public void loadArticlesFromServer() {
        // The call returns at once, and the count or the error is only logged, so callers get no
        // signal when the list is ready.
        Observable.fromCallable(this::syncChannels)
                .subscribeOn(Schedulers.io())
                .subscribe(count -> Log.i(TAG, "channels from server:" + count),
                        e -> Log.w(TAG, "load channels failed:" + e.getMessage()));
    }

    /**
     * Blocking fetch of the followed channel list; returns the number of channels.
     */
    synchronized int syncChannels() throws Exception {
        // Blocks until the server answers, which is why loadArticlesFromServer runs it on
        // Schedulers.io(). Synchronized keeps two syncs from interleaving their table writes.
        Akeychat.ChannelListResponse response = Akeychat.ChannelListResponse.parseFrom(
                ManagerIQ.query("channel.list", IQ.Type.get, null));
        // A nonzero return code throws before any change, leaving the stored list as it was.
        if (response.getResult().getReturnCode() != 0) {
            throw new Exception(response.getResult().getDescription());
        }
        DatabaseHelper db = DatabaseHelper.getDataBaseHelper();
        Map<String, AKChannel> fresh = new ConcurrentHashMap<>();
        for (Akeychat.ChannelInfo info : response.getChannelsList()) {
            AKChannel old = channels.get(info.getName());
            // Example: a channel stuck at 5000 keeps 5000 after the sync, and a channel not known
            // before gets 0.
            AKChannel channel = toChannel(info, old == null ? 0 : old.stickTime);
            fresh.put(channel.name, channel);
            ContentValues values = new ContentValues();
            values.put("info", info.toByteArray());
            // For a known row only info is rewritten and stick_time is untouched; when no row
            // matched, name and stick_time are added and the row is inserted.
            if (db.update(TABLE, values, "name=?", new String[]{channel.name}) == 0) {
                values.put("name", channel.name);
                values.put("stick_time", channel.stickTime);
                db.insert(TABLE, values);
            }
        }
        // Compared against the old keys before the map is replaced, so channels the server dropped
        // lose their rows too.
        for (String name : channels.keySet()) {
            if (!fresh.containsKey(name)) {
                db.deleteByCondition(TABLE, "name=?", new String[]{name});
            }
        }
        channels.clear();
        channels.putAll(fresh);
        return channels.size();
    }

    /**
     * @param name a channel name or its JID ("name@channel.domain")
     */
    public boolean isFollowChannel(String name) {
        // Only the part before the first '@' is looked up, so a JID and a bare name match the same
        // channel.
        return name != null && channels.containsKey(name.split("@")[0]);
    }

    public AKChannel getChannelByName(String name) {
        return name == null ? null : channels.get(name);
    }

    /**
     * Sticks the channel's session to the top (a time > 0) or unsticks it (0).
     */
    public void stickChannel(String name, long stickTime) {
        // getChannelByName looks up the name as given, so a JID passed here finds nothing and the
        // call is only logged.
        AKChannel channel = getChannelByName(name);
        if (channel == null) {
            Log.w(TAG, "stick unknown channel:" + name);
            return;
        }
        channel.stickTime = stickTime;
        ContentValues values = new ContentValues();
        values.put("stick_time", stickTime);
        DatabaseHelper.getDataBaseHelper().update(TABLE, values, "name=?", new String[]{name});
    }

    private static AKChannel readChannel(Cursor cursor, int index) {
        try {
            // Column 0 is info and column 1 is stick_time, in the order of the SELECT in init.
            return toChannel(Akeychat.ChannelInfo.parseFrom(cursor.getBlob(0)), cursor.getLong(1));
        } catch (Exception e) {
            Log.w(TAG, "bad stored channel:" + e.getMessage());
            return null;
        }
    }

    private static AKChannel toChannel(Akeychat.ChannelInfo info, long stickTime) {
        AKChannel channel = new AKChannel(info.getName());
        channel.nick = info.getNick();
        channel.channelID = info.getChannelId();
        channel.avatarKey = info.getAvatarKey();
        channel.description = info.getDescription();
        channel.org = info.getOrg();
        channel.orgDes = info.getOrgDes();
        channel.manager = info.getManager();
        channel.versionCode = info.getVersionCode();
        channel.createTime = info.getCreateTime();
        channel.updateTime = info.getUpdateTime();
        channel.isPublic = info.getIsPublic();
        channel.isDefault = info.getIsDefault();
        channel.stickTime = stickTime;
        return channel;
    }
}
