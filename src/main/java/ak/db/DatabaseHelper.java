/*
 * Opens and holds one SQLite database per signed-in user, named "akey_<username>.db", as a single
 * process-wide instance behind synchronized static methods. getDataBaseHelper returns null until
 * initDBHelper runs, and destroy closes the database and forgets it. The schema is applied each
 * time the database opens, not through version upgrades. The instance methods are thin wrappers
 * over insert, update, delete and query; the list variants batch their rows in one transaction,
 * and the query helpers close their cursors and map rows through a RowMapper.
 */
package ak.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.tencent.wcdb.database.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ak.im.utils.Log;

/**
 * The per-account SQLite database ("akey_<username>.db"). One helper is open at a time; the
 * managers receive it after login and share it.
 */
public class DatabaseHelper {
    private static final String TAG = "DatabaseHelper";

    /** Maps the row under the cursor to one object. */
    public interface RowMapper<T> {
        /**
         * index is the cursor's zero-based row position; queryForObject always passes 0.
         */
        T mapRow(Cursor cursor, int index);
    }

    /** Every table, created when missing each time a database is opened. */
    private static final String[] SCHEMA = {
            "CREATE TABLE IF NOT EXISTS im_msg_his (_id INTEGER PRIMARY KEY AUTOINCREMENT, unique_id TEXT UNIQUE ON CONFLICT IGNORE, status TEXT, "
                    + "readStatus TEXT, content TEXT, attachment TEXT, with TEXT, src TEXT, src_hd TEXT, type TEXT, dir TEXT, "
                    + "chatType TEXT, security TEXT, destroy TEXT, attention_msg TEXT, replyInfo TEXT, at_msg TEXT, "
                    + "timestamp INTEGER, enc_ver INTEGER DEFAULT 0, e2e_head BLOB, seq_no INTEGER DEFAULT 0, mimo_type TEXT, "
                    + "mimo_address TEXT, storage TEXT, bot_type TEXT, bot_msg TEXT)",
            "CREATE INDEX IF NOT EXISTS im_msg_his_unique_id ON im_msg_his (unique_id)",
            "CREATE INDEX IF NOT EXISTS im_msg_his_with ON im_msg_his (with)",
            "CREATE TABLE IF NOT EXISTS topics (tp TEXT, with TEXT, count INTEGER, ts INTEGER, PRIMARY KEY (tp, with))",
            "CREATE TABLE IF NOT EXISTS simple_data (key TEXT PRIMARY KEY ON CONFLICT REPLACE, value TEXT)",
            "CREATE TABLE IF NOT EXISTS broadcast_msg (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_content_type TEXT, "
                    + "timestamp INTEGER, destroy TEXT, broadcast_attach TEXT, targets TEXT)",
            "CREATE TABLE IF NOT EXISTS my_private_info (my_private_info_type TEXT PRIMARY KEY, my_private_info_typevalue TEXT)",
            // managers of ak.im.sdk.manager
            "CREATE TABLE IF NOT EXISTS contacters (name TEXT PRIMARY KEY, relation TEXT, info TEXT, stick_time INTEGER DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS group_info (name TEXT PRIMARY KEY, simple_name TEXT, info TEXT, stick_time INTEGER DEFAULT 0, "
                    + "hide_member INTEGER DEFAULT 0, e2e_secret BLOB)",
            "CREATE TABLE IF NOT EXISTS sessions (with TEXT PRIMARY KEY, session_id TEXT, chat_type TEXT, unread INTEGER DEFAULT 0, "
                    + "premier_time INTEGER DEFAULT 0, first_seq INTEGER DEFAULT 0, last_seq INTEGER DEFAULT 0, "
                    + "local_seq INTEGER DEFAULT 0, fetched_first INTEGER DEFAULT -1, fetched_last INTEGER DEFAULT -1, "
                    + "read_status INTEGER DEFAULT 0, last_msg TEXT)",
            "CREATE TABLE IF NOT EXISTS roles (id TEXT PRIMARY KEY, info TEXT)",
            "CREATE TABLE IF NOT EXISTS notice (_id INTEGER PRIMARY KEY AUTOINCREMENT, with TEXT, type TEXT, content TEXT, read INTEGER DEFAULT 0, "
                    + "timestamp INTEGER)",
            "CREATE TABLE IF NOT EXISTS unstable_msg_his (_id INTEGER PRIMARY KEY AUTOINCREMENT, unique_id TEXT UNIQUE, "
                    + "with TEXT, src TEXT, dir TEXT, type TEXT, status TEXT, readStatus TEXT, content TEXT, attachment TEXT, "
                    + "timestamp INTEGER, owner TEXT)",
            "CREATE TABLE IF NOT EXISTS servers (server_id TEXT PRIMARY KEY, data BLOB)",
    };

    /**
     * The helper of the current user, or null before initDBHelper and after destroy; the static
     * methods guard it with the class lock.
     */
    private static DatabaseHelper instance;

    private final SQLiteOpenHelper openHelper;
    private final String username;

    private DatabaseHelper(Context context, String username, int version) {
        this.username = username;
        // The version goes to the platform helper, but onCreate and onUpgrade only log, so a
        // version change alters no table.
        this.openHelper = new SQLiteOpenHelper(context, dbName(username), null, version) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                Log.i(TAG, "create database for " + DatabaseHelper.this.username);
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                Log.i(TAG, "upgrade database " + oldVersion + "->" + newVersion);
            }

            @Override
            public void onOpen(android.database.sqlite.SQLiteDatabase db) {
                // Runs every statement on every open. IF NOT EXISTS leaves existing tables and
                // indexes untouched, so a column added to a statement here never reaches a table
                // that already exists. im_msg_his silently skips a row with a duplicate unique_id,
                // simple_data replaces the row of an existing key, and unstable_msg_his rejects a
                // duplicate unique_id.
                for (String sql : SCHEMA) {
                    db.execSQL(sql);
                }
            }
        };
    }

    private static String dbName(String username) {
        return "akey_" + username + ".db";
    }

    /**
     * Opens the database of username; the database of the user signed in before (oldUsername) is
     * closed first when it is still open.
     */
    public static synchronized void initDBHelper(Context context, String oldUsername, String username, int version) {
        // If this user's database is already open, the method returns without reopening and
        // ignores the context and version passed.
        if (instance != null && instance.username.equals(username)) {
            return;
        }
        if (instance != null) {
            // oldUsername is only logged; the database that gets closed is whichever one is open.
            Log.i(TAG, "close database of " + instance.username + " (previous user " + oldUsername + ")");
        }
        destroy();
        instance = new DatabaseHelper(context, username, version);
        // Opens the database at once, so onOpen has created the tables before any manager queries.
        instance.openHelper.getWritableDatabase();
    }

    public static synchronized DatabaseHelper getDataBaseHelper() {
        return instance;
    }

    /** Closes the open database (logout, enterprise change). */
    public static synchronized void destroy() {
        if (instance != null) {
            instance.openHelper.close();
            // From here on, getDataBaseHelper returns null until the next initDBHelper.
            instance = null;
        }
    }

    private android.database.sqlite.SQLiteDatabase db() {
        // The platform helper caches the open database, so repeated calls reuse one connection
        // until close.
        return openHelper.getWritableDatabase();
    }

    public SQLiteDatabase getReadableDatabase() {
        // Builds a new wrapper on each call, around the database the platform helper holds.
        return new SQLiteDatabase(openHelper.getReadableDatabase());
    }

    public SQLiteDatabase getWritableDatabase() {
        return new SQLiteDatabase(db());
    }

    public void execSQL(String sql) {
        db().execSQL(sql);
    }

    public long insert(String table, ContentValues values) {
        // Returns the new row id, or -1 when the platform insert fails.
        return db().insert(table, null, values);
    }

    /** Inserts every row in one transaction; returns the row ids (-1 for a failed row). */
    public long[] insert(String table, List<ContentValues> values) {
        android.database.sqlite.SQLiteDatabase db = db();
        long[] ids = new long[values.size()];
        db.beginTransaction();
        try {
            for (int i = 0; i < values.size(); i++) {
                // The platform insert reports a failed row as -1 rather than throwing, so one bad
                // row does not undo the others. An exception thrown elsewhere ends the transaction
                // without success and rolls every row back.
                ids[i] = db.insert(table, null, values.get(i));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return ids;
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db().update(table, values, whereClause, whereArgs);
    }

    /** Row i of values is written where whereClause matches whereArgs[i], all in one transaction. */
    public void update(String table, List<ContentValues> values, String whereClause, ArrayList<String[]> whereArgs) {
        android.database.sqlite.SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (int i = 0; i < values.size(); i++) {
                // whereArgs needs at least as many entries as values; a shorter list throws here,
                // and endTransaction then rolls back every update made so far.
                db.update(table, values.get(i), whereClause, whereArgs.get(i));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public int updateById(String table, String id, ContentValues values) {
        // Only tables with an _id column can use this: im_msg_his, broadcast_msg, notice and
        // unstable_msg_his.
        return db().update(table, values, "_id=?", new String[]{id});
    }

    public int deleteByCondition(String table, String whereClause, String[] whereArgs) {
        return db().delete(table, whereClause, whereArgs);
    }

    /** One delete per value of args (whereClause has one parameter), all in one transaction. */
    public void deleteByConditions(String table, String whereClause, List<String> args) {
        android.database.sqlite.SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            // An empty list commits an empty transaction and deletes nothing.
            for (String arg : args) {
                db.delete(table, whereClause, new String[]{arg});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void deleteAllDataInTable(String table) {
        // A null where clause deletes every row of the table.
        db().delete(table, null, null);
    }

    /** Number of rows the query returns. */
    public int getCount(String sql, String[] args) {
        try (Cursor cursor = db().rawQuery(sql, args)) {
            // The count is the number of rows the cursor yields; try-with-resources closes the
            // cursor even when the query throws.
            return cursor.getCount();
        }
    }

    public <T> List<T> queryForList(RowMapper<T> mapper, String sql, String[] args) {
        List<T> list = new ArrayList<>();
        try (Cursor cursor = db().rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                // getPosition gives the zero-based row number, so a three-row result passes 0, 1
                // and 2.
                list.add(mapper.mapRow(cursor, cursor.getPosition()));
            }
        }
        return list;
    }

    /** The first row mapped, or null when the query returns none. */
    public <T> T queryForObject(RowMapper<T> mapper, String sql, String[] args) {
        try (Cursor cursor = db().rawQuery(sql, args)) {
            // Any rows after the first are ignored.
            return cursor.moveToFirst() ? mapper.mapRow(cursor, 0) : null;
        }
    }

    /** Every row mapped, keyed by the text of column key. */
    public <T> HashMap<String, T> queryForHashMap(RowMapper<T> mapper, String sql, String[] args, String key) {
        HashMap<String, T> map = new HashMap<>();
        try (Cursor cursor = db().rawQuery(sql, args)) {
            // Throws IllegalArgumentException when the result has no column named key.
            int keyIndex = cursor.getColumnIndexOrThrow(key);
            while (cursor.moveToNext()) {
                // A repeated key keeps the later row: rows ("a", x) and then ("a", y) leave a
                // mapped to y.
                map.put(cursor.getString(keyIndex), mapper.mapRow(cursor, cursor.getPosition()));
            }
        }
        return map;
    }

    public boolean isExistsByField(String table, String field, String value) {
        return isExistsByFields(table, new String[]{field}, new String[]{value});
    }

    public boolean isExistsByFields(String table, String[] fields, String[] values) {
        StringBuilder sql = new StringBuilder("SELECT 1 FROM ").append(table).append(" WHERE ");
        for (int i = 0; i < fields.length; i++) {
            // For the fields {"with", "src"} this builds "SELECT 1 FROM t WHERE with=? AND src=?
            // LIMIT 1". The table and field names become part of the SQL text, and only the values
            // are bound, one per field in the same order.
            sql.append(i == 0 ? "" : " AND ").append(fields[i]).append("=?");
        }
        sql.append(" LIMIT 1");
        try (Cursor cursor = db().rawQuery(sql.toString(), values)) {
            // True when at least one row matches.
            return cursor.moveToFirst();
        }
    }

    /** Hides the received messages that each listed member sent in the group of the key. */
    public void hideMessage(HashMap<String, ArrayList<String>> membersByGroup) {
        android.database.sqlite.SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (Map.Entry<String, ArrayList<String>> entry : membersByGroup.entrySet()) {
                for (String member : entry.getValue()) {
                    // Overwrites content, status and attachment with 'hide' on the received rows
                    // from that member in that group; ChatBasePresenter does not show messages
                    // whose status is "hide". Sent rows are left unchanged.
                    db.execSQL("UPDATE im_msg_his SET content='hide', status='hide', attachment='hide' "
                            + "WHERE with=? AND src=? AND dir='recv_message'", new Object[]{entry.getKey(), member});
                }
            }
            // All groups and members are committed together; an empty map changes nothing.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Closes this account's database; the helper stays registered and reopens on the next use. */
    public void closeDatabase(Object unused) {
        // The static instance stays registered, so the next call that needs the database reopens
        // it through the platform helper and runs the schema again.
        openHelper.close();
    }
}
