/*
 * Keeps the followed bots in memory and in the "bots" table so that both match after each step.
 * init creates the table if needed and refills the map from the stored rows. syncBots then
 * replaces both with the server's list, carrying over each bot's local stick time, which only
 * stickBot changes. Lookups read only the map, so they find nothing until init or a sync has run.
 */
package ak.im.sdk.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ak.db.DatabaseHelper;
import ak.im.module.AKBot;
import ak.im.utils.Log;
import iq.ManagerIQ;

/**
 * 机器人管理: the bots the user follows. The list is kept in the table "bots" (the server's BotInfo
 * plus the local stick time) and in memory, keyed by bot name.
 */
public class BotManager {
    private static final String TAG = "BotManager";
    private static final String TABLE = "bots";

    /**
     * The instance is created on the first getSingleton call, and class initialization makes that
     * creation thread-safe without locking.
     */
    private static final class Holder {
        private static final BotManager INSTANCE = new BotManager();
    }

    public static BotManager getSingleton() {
        return Holder.INSTANCE;
    }

    /**
     * Keyed by the bare bot name, which is the part before '@' in a JID.
     */
    private final Map<String, AKBot> bots = new ConcurrentHashMap<>();

    private BotManager() {
    }

    /**
     * Loads the followed bots stored for the current account.
     */
    public void init() {
        DatabaseHelper db = DatabaseHelper.getDataBaseHelper();
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (name TEXT PRIMARY KEY, info BLOB, stick_time INTEGER DEFAULT 0)");
        bots.clear();
        // readBot returns null for a row whose info blob no longer parses; such rows are skipped,
        // so one bad row does not stop the load.
        List<AKBot> list = db.queryForList(BotManager::readBot, "SELECT info, stick_time FROM " + TABLE, null);
        for (AKBot bot : list) {
            if (bot != null) {
                bots.put(bot.name, bot);
            }
        }
        Log.i(TAG, "local bots:" + bots.size());
    }

    /**
     * Blocking fetch of the followed bot list (SyncManager calls it when the list version changed);
     * returns the number of bots.
     */
    synchronized int syncBots() throws Exception {
        Akeychat.BotListResponse response = Akeychat.BotListResponse.parseFrom(
                ManagerIQ.query("bot.list", IQ.Type.get, null));
        // A refused list throws before anything is touched, so the map and the table keep their
        // old contents.
        if (response.getResult().getReturnCode() != 0) {
            throw new Exception(response.getResult().getDescription());
        }
        DatabaseHelper db = DatabaseHelper.getDataBaseHelper();
        Map<String, AKBot> fresh = new ConcurrentHashMap<>();
        for (Akeychat.BotInfo info : response.getBotsList()) {
            AKBot old = bots.get(info.getName());
            // The server list carries no stick time, so the previous local value is kept; a bot
            // not known before starts unstuck at 0.
            AKBot bot = toBot(info, old == null ? 0 : old.stickTime);
            fresh.put(bot.name, bot);
            ContentValues values = new ContentValues();
            values.put("info", info.toByteArray());
            // For an existing row only info is updated and stick_time is left alone; when no row
            // matched, the row is inserted with name and the carried stick time.
            if (db.update(TABLE, values, "name=?", new String[]{bot.name}) == 0) {
                values.put("name", bot.name);
                values.put("stick_time", bot.stickTime);
                db.insert(TABLE, values);
            }
        }
        // Names held before but absent now lose their rows. Example: local {a, b} and server {b,
        // c} give b updated, c inserted and a deleted; the map becomes {b, c} and 2 is returned.
        for (String name : bots.keySet()) {
            if (!fresh.containsKey(name)) {
                db.deleteByCondition(TABLE, "name=?", new String[]{name});
            }
        }
        bots.clear();
        bots.putAll(fresh);
        return bots.size();
    }

    /**
     * @param name a bot name or its JID ("name@bot.domain")
     */
    public boolean isFollowBot(String name) {
        return name != null && bots.containsKey(name.split("@")[0]);
    }

    public AKBot getBotByName(String name) {
        return name == null ? null : bots.get(name);
    }

    /**
     * Sticks the bot's session to the top (a time > 0) or unsticks it (0).
     */
    public void stickBot(String name, long stickTime) {
        AKBot bot = getBotByName(name);
        if (bot == null) {
            Log.w(TAG, "stick unknown bot:" + name);
            return;
        }
        // Memory and the row change together, and the stored value is what init and the next sync
        // carry forward.
        bot.stickTime = stickTime;
        ContentValues values = new ContentValues();
        values.put("stick_time", stickTime);
        DatabaseHelper.getDataBaseHelper().update(TABLE, values, "name=?", new String[]{name});
    }

    private static AKBot readBot(Cursor cursor, int index) {
        try {
            // Column 0 is info and column 1 is stick_time, matching the SELECT in init.
            return toBot(Akeychat.BotInfo.parseFrom(cursor.getBlob(0)), cursor.getLong(1));
        } catch (Exception e) {
            Log.w(TAG, "bad stored bot:" + e.getMessage());
            return null;
        }
    }

    private static AKBot toBot(Akeychat.BotInfo info, long stickTime) {
        AKBot bot = new AKBot(info.getName());
        bot.nick = info.getNick();
        bot.botID = info.getBotId();
        bot.avatarKey = info.getAvatarKey();
        bot.description = info.getDescription();
        bot.manager = info.getManager();
        bot.versionCode = info.getVersionCode();
        bot.createTime = info.getCreateTime();
        bot.updateTime = info.getUpdateTime();
        // An empty menu string becomes null rather than an empty array.
        bot.menu = TextUtils.isEmpty(info.getMenu()) ? null : JSON.parseArray(info.getMenu());
        bot.isPublic = info.getIsPublic();
        bot.isDefault = info.getIsDefault();
        bot.isCustom = info.getIsCustom();
        bot.setEnable(info.getEnable());
        bot.stickTime = stickTime;
        return bot;
    }
}
