/*
 * Keeps per-account settings as key/value rows in the my_private_info table, with
 * my_private_info_type as the key and my_private_info_typevalue as the value in text form. Most
 * writes share one upsert pattern: isExitsByName checks for the key, then update or insert runs,
 * and the value is then copied into AccountManager (or, for the security phone, onto UserManager's
 * current user). Single values are read through queryForObject with one of the companion row
 * readers, while getPrivacyConfig scans all rows in one pass. One DatabaseHelper is shared through
 * the companion, and the signature text is cached in memory after it is first loaded.
 */
package ak.im.sdk.manager

import ak.db.DatabaseHelper
import ak.im.module.PrivacyConfig
import ak.im.utils.BitmapUtil
import ak.im.utils.FileUtil
import ak.im.utils.HttpURLTools
import ak.im.utils.Log
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.text.TextUtils
import com.asim.protobuf.Akeychat
import codec.Base64Codec
import io.reactivex.Observable
import java.io.IOException

/**
 * Reached through instance, which returns the object held by Holder; the database helper lives in
 * the companion, so it does not depend on which instance is used.
 */
class PrivateInfoManager {
    companion object {
        private val TAG = "MyPrivateInfoManager"
        val instance: PrivateInfoManager
            get() = Holder.INSTANCE
        /**
         * Shared helper, which stays null until initDbhelper sets it or the dbHelper getter first
         * fetches it.
         */
        private var databaseHelper: DatabaseHelper? = null
        /**
         * Row readers passed to queryForObject; each one reads the my_private_info_typevalue
         * column of the current row by name, and none of them uses the index argument.
         */
        private fun readPatternValueDebug(cursor: Cursor, index: Int): String? {
            val resultTypeValue =
                cursor.getString(cursor.getColumnIndex("my_private_info_typevalue"))
            Log.d(TAG, "string :$resultTypeValue")
            return resultTypeValue
        }

        private fun readTypeValue(cursor: Cursor, index: Int): String? {
            return cursor.getString(cursor.getColumnIndex("my_private_info_typevalue"))
        }

        private fun readLockModeValue(cursor: Cursor, index: Int): String? {
            val lockModeValue =
                cursor.getString(cursor.getColumnIndex("my_private_info_typevalue"))
            Log.i(TAG, "string :$lockModeValue")
            return lockModeValue
        }

        private fun readSecurityPhoneValue(cursor: Cursor, index: Int): String? {
            val securityphone =
                cursor.getString(cursor.getColumnIndex("my_private_info_typevalue"))
            return securityphone
        }

        private fun readPrivacySwitchValue(cursor: Cursor, index: Int): String {
            val resultTypeValue =
                cursor.getString(cursor.getColumnIndex("my_private_info_typevalue"))
            Log.d(TAG, "string :$resultTypeValue")
            return resultTypeValue
        }
    }

    /**
     * Holds a level as an enum name string; it starts as NO_OFFICIAL_POST until a stored
     * pri_info_user_level value replaces it.
     */
    var userLevel = Akeychat.Level.NO_OFFICIAL_POST.name
    /**
     * Base64 text of a serialized Akeychat.SignatureInfos, or empty when there is none; filled by
     * lazyLoadSignature or updateSignatureInfo.
     */
    var signatureInfo = ""
        set(value) {
            field = value
        }
    /**
     * Becomes true once a stored signature has been read, so later lazyLoadSignature calls skip
     * the query.
     */
    private var signatureLoaded = false

    /**
     * When nothing is set, falls back to DatabaseHelper.getDataBaseHelper() and caches the result
     * in the companion; if that call also gives null, the getter returns null, so callers use ?.
     * or check for null first.
     */
    private val dbHelper: DatabaseHelper?
        get() {
            if (databaseHelper == null) {
                databaseHelper = DatabaseHelper.getDataBaseHelper()
                return databaseHelper
            }
            return databaseHelper
        }

    /**
     * Returns the stored text for one key, or null when no helper is available.
     */
    private fun queryPrivateInfo(type: String): String? {
        val result: String? = dbHelper?.queryForObject(
            ::readTypeValue, "SELECT * FROM my_private_info WHERE my_private_info_type=?", arrayOf(type)
        )
        return result
    }
    object Holder {
        val INSTANCE: PrivateInfoManager = PrivateInfoManager()
    }

    /**
     * The argument is only the marker string from loadSignatureInfo. The query runs only while
     * nothing has been loaded and the cache is empty. A missing row returns "" and leaves
     * signatureLoaded false, so the next call queries again; after updateSignatureInfo has filled
     * the cache, the cached text is returned with no query.
     */
    private fun lazyLoadSignature(it: String): String {
        if (!signatureLoaded&&signatureInfo.length==0) {
            val re = queryPrivateInfo("8F4B1BA73EF2DE06")
            re?.run {
                signatureInfo = re
                signatureLoaded = true
            }
            return re?:""
        }
        return signatureInfo
    }

    /**
     * Decodes the cached Base64 signature into SignatureInfos. For each entry whose stamp path
     * fails checkPathValid, it downloads the bytes for that key with a timeout of 10 * 60 * 1000
     * ms (ten minutes) and the account's access token, then saves them to that path. Nothing here
     * catches decode, download or save failures, so they reach the caller.
     */
    @Throws(IOException::class)
    fun checkSignatureData(context: Context) {
        // With no cached signature there is nothing to check, so lazyLoadSignature or
        // updateSignatureInfo has to run before this does any work.
        if (signatureInfo.isEmpty()) {
            Log.w(TAG, "empty signature")
            return
        }
        val sig = Akeychat.SignatureInfos.parseFrom(Base64Codec.decode(signatureInfo))
        val list = sig.signatureInfoList
        list.forEach {
            val path = FileUtil.getStampPath(context, it.key)
            if (!FileUtil.checkPathValid(path)) {
                val url = FileUtil.getDownloadUrlByKey(it.key)
                val data = HttpURLTools.getBytesFromHttpsUrl(
                    url, 10 * 60 * 1000, AccountManager.getInstance().accessToken, null)
                BitmapUtil.saveFile(data, path)
            }
        }
    }

    /**
     * Replaces the shared helper; the dbHelper getter then returns it instead of fetching the
     * default.
     */
    fun initDbhelper(helper: DatabaseHelper) {
        databaseHelper = helper
    }

    /**
     * Returns 0 without writing when no helper is available; otherwise returns the helper's
     * result.
     */
    fun insert(table: String, content: ContentValues): Long {
        return if (dbHelper == null) {
            0
        } else dbHelper!!.insert(table, content)
    }

    /**
     * True when a my_private_info row already has this key. Without a helper it returns false,
     * which sends upserts down the insert path, and insert then returns 0.
     */
    fun isExitsByName(type: String): Boolean {
        return if (dbHelper == null) {
            false
        } else dbHelper!!.isExistsByField("my_private_info", "my_private_info_type", type)
    }

    /**
     * The lookup runs inside map when the Observable is subscribed, on the caller's scheduler, and
     * emits either the signature text or "".
     */
    fun loadSignatureInfo(): Observable<String> {
        return Observable.just("start-load singnature").map { lazyLoadSignature(it) }
    }

    /**
     * Parses the stored appLock value as an Int. A missing row, a missing helper or non-numeric
     * text all land in the catch and yield 3; for example, stored "1" gives 1 and stored "abc"
     * gives 3.
     */
    var lockMode: Int
        get() {
            var result = dbHelper?.queryForObject(
                ::readLockModeValue,
                "select * from my_private_info where my_private_info_type=?",
                arrayOf("appLock")
            ) as String?
            Log.i(TAG, "result :$result")
            return try {
                result!!.toInt()
            } catch (e: Exception) {
                3
            }
        }
        set(mode) {
            // Upserts appLock with the new mode, then copies it into AccountManager; the table is
            // written before the in-memory copy.
            val cv = ContentValues()
            cv.put("my_private_info_type", "appLock")
            cv.put("my_private_info_typevalue", mode)
            if (isExitsByName("appLock")) {
                update(
                    "my_private_info", cv, "my_private_info_type=?", arrayOf("appLock")
                )
            } else {
                insert("my_private_info", cv)
            }
            AccountManager.getInstance().setLockMode(mode)
        }
    /**
     * Reads the appLockPattern row, giving null when there is no row or no helper. The setter
     * stores the code, null included, and then copies it into AccountManager.
     */
    var patternUnlockCode: String?
        get() {
            val result = dbHelper?.queryForObject(
                ::readPatternValueDebug,
                "select * from my_private_info where my_private_info_type=?",
                arrayOf("appLockPattern")
            ) as String?
            Log.d(TAG, "result :$result")
            return result
        }
        set(unlockCode) {
            val cv = ContentValues()
            cv.put("my_private_info_type", "appLockPattern")
            cv.put("my_private_info_typevalue", unlockCode)
            if (isExitsByName("appLockPattern")) {
                update(
                    "my_private_info", cv, "my_private_info_type=?", arrayOf("appLockPattern")
                )
            } else {
                insert("my_private_info", cv)
            }
            AccountManager.getInstance().setPatternUnlockCode(unlockCode)
        }

    /**
     * Only the exact texts "true" and "false" count as stored values. Anything else, including a
     * missing row, writes a default back and returns it: false for autoScanABKey and touch_id, and
     * true for every other key. For example, the first read of phonesearch stores "true" and,
     * through setPrivacySwitch, turns on phone-number search in AccountManager.
     */
    fun getPrivacySwitch(typeValue: String): Boolean {
        val result = dbHelper?.queryForObject(
            ::readPrivacySwitchValue,
            "select * from my_private_info where my_private_info_type=?",
            arrayOf(typeValue)
        ) as String?
        Log.d(TAG, "result :$result")
        if ("true" == result) {
            return true
        } else if ("false" == result) {
            return false
        }
        if ("autoScanABKey" == typeValue||"touch_id"==typeValue) {
            setPrivacySwitch(false, typeValue)
            return false
        }
        setPrivacySwitch(true, typeValue)
        return true
    }

    /**
     * Stores the flag as "true" or "false" text, the form that getPrivacySwitch and
     * getPrivacyConfig parse back. After that, only the keys listed below are pushed into their
     * AccountManager setters; other keys, such as touch_id or autoScanABKey, are only stored.
     */
    fun setPrivacySwitch(isOpen: Boolean, typeValue: String) {
        val cv = ContentValues()
        cv.put("my_private_info_type", typeValue)
        cv.put("my_private_info_typevalue", "" + isOpen)
        if (isExitsByName(typeValue)) {
            update(
                "my_private_info", cv, "my_private_info_type=?", arrayOf(typeValue)
            )
        } else {
            insert("my_private_info", cv)
        }
        if ("sendRecvReadReceipts" == typeValue) {
            AccountManager.getInstance().setPrivacyRecvAndReadSwitch(isOpen)
            Log.d(TAG, "PrivacyRecvAndReadSwitch :" + AccountManager.getInstance().privacyRecvAndReadSwitch)
        } else if ("sendDestroyReceipts" == typeValue) {
            AccountManager.getInstance().setPrivacyDestroySwitch(isOpen)
            Log.d(TAG, "PrivacyDestroySwitch :" + AccountManager.getInstance().privacyDestroySwitch)
        } else if ("showReceiptsLabel" == typeValue) {
            AccountManager.getInstance().setPrivacyShowSwitch(isOpen)
            Log.d(TAG, "PrivacyShowSwitch :" + AccountManager.getInstance().privacyShowSwitch)
        } else if ("phonesearch" == typeValue) {
            AccountManager.getInstance().setPrivacySearchPhoneNum(isOpen)
            Log.d(TAG, "PrivacySearchPhoneNum :" + AccountManager.getInstance().searchPhoneNum)
        } else if ("akeyidsearch" == typeValue) {
            AccountManager.getInstance().setPrivacySearchAsimId(isOpen)
            Log.d(TAG, "PrivacySearchAsimId :" + AccountManager.getInstance().searchAsimId)
        } else if ("pushsoundswitch" == typeValue) {
            AccountManager.getInstance().setPrivacyMessageNoticeVoice(isOpen)
            Log.d(
                TAG,
                "PrivacyMessageNoticeVoice :" + AccountManager.getInstance().privacyMessageNoticeVoiceSwitch
            )
        } else if ("securityModeAutoClose" == typeValue) {
            AccountManager.getInstance().isSecurityAutoClose = isOpen
            Log.d(TAG, "SecurityAutoClose :" + AccountManager.getInstance().isSecurityAutoClose)
        } else if ("public_switch" == typeValue) {
            AccountManager.getInstance().setPublicSwitch(isOpen)
        }
    }

    /**
     * Builds a fresh PrivacyConfig from one pass over every row. Boolean rows use
     * String.toBoolean, so any text other than "true" (in any case) gives false, while an empty
     * value leaves the config's own default. Count rows use toLong, which throws on non-numeric
     * text; that exception is not caught here, but the finally block still closes the cursor.
     */
    fun getPrivacyConfig(): PrivacyConfig {
        // Records whether a public_switch row was seen, including one with an empty value.
        var flag = false
        val config = PrivacyConfig()
        // Without a helper, db and cursor are null, so the loop ends at once and an empty config
        // with publicSwitch true is returned.
        val db = dbHelper?.readableDatabase
        val cursor =
            db?.query("my_private_info", null, null, null, null, null, null)
        try {
        while (cursor != null && cursor.moveToNext()) {
            val type = cursor.getString(cursor.getColumnIndex("my_private_info_type"))
            val value = cursor.getString(cursor.getColumnIndex("my_private_info_typevalue"))
            if ("sendDestroyReceipts" == type) {
                if (!TextUtils.isEmpty(value)) {
                    config.setDestroyReceipts(value.toBoolean())
                }
            } else if ("sendRecvReadReceipts" == type) {
                if (!TextUtils.isEmpty(value)) {
                    config.setRecvAndReadReceipts(value.toBoolean())
                }
            } else if ("showReceiptsLabel" == type) {
                if (!TextUtils.isEmpty(value)) {
                    config.setShowReceipts(value.toBoolean())
                }
            } else if ("pushsoundswitch" == type) {
                if (!TextUtils.isEmpty(value)) {
                    config.setMessageNoticeVoice(value.toBoolean())
                }
            } else if ("akeyidsearch" == type) {
                if (!TextUtils.isEmpty(value)) {
                    config.setSearchAsimIds(value.toBoolean())
                }
            } else if ("phonesearch" == type) {
                if (!TextUtils.isEmpty(value)) {
                    config.setSearchPhoneNums(value.toBoolean())
                }
            } else if ("public_switch" == type) {
                if (!TextUtils.isEmpty(value)) {
                    config.publicSwitch = value.toBoolean()
                }
                flag = true
            } else if ("touch_id" == type) {
                if (!TextUtils.isEmpty(value)) {
                    config.touchId = value.toBoolean()
                }
            } else if ("no_shot_count" == type) {
                if (!TextUtils.isEmpty(value)) {
                    config.noShotCount = value.toLong()
                }
            } else if ("remoute_destroy_count" == type) {
                if (!TextUtils.isEmpty(value)) {
                    config.remoteDestroyCount = value.toLong()
                }
            } else if ("unstable_count" == type) {
                if (!TextUtils.isEmpty(value)) {
                    config.unstableCount = value.toLong()
                }
            } else if ("sip_count" == type) {
                if (!TextUtils.isEmpty(value)) {
                    config.sipCount = value.toLong()
                }
            } else if ("id_no" == type) {
                if (!TextUtils.isEmpty(value)) {
                    config.setIdNO(value)
                }
            } else if ("pri_info_user_dlp" == type) {
                if (!TextUtils.isEmpty(value)) {
                    config.setUserDLPLevel(value)
                }
            } else if ("pri_info_user_level" == type) {
                if (!TextUtils.isEmpty(value)) {
                    // Side effect: userLevel is only refreshed from the table when
                    // getPrivacyConfig runs.
                    userLevel = value
                }
            } else if ("private_info_user_visible_day" == type) {
                // These last three keys go straight to AccountManager instead of the config; any
                // failure while parsing or setting falls back to -1 here.
                try {
                    if (type == null || type.isEmpty()) {
                        continue
                    }
                    AccountManager.getInstance().setUserVisibleDay(value.toInt())
                } catch (ex: Throwable) {
                    Log.e("jdoeerr", ex.message)
                    ex.printStackTrace()
                    AccountManager.getInstance().setUserVisibleDay(-1)
                }
            } else if ("private_info_user_visible_day_used_for_miyun" == type) {
                // A failure here falls back to false in AccountManager.
                try {
                    if (type == null || type.isEmpty()) {
                        continue
                    }
                    AccountManager.getInstance().setUserVisibleForMiyun(value.toBoolean())
                } catch (ex: Throwable) {
                    ex.printStackTrace()
                    AccountManager.getInstance().setUserVisibleForMiyun(false)
                }
            } else if ("close_push_when_desktop_active" == type) {
                // A failure here falls back to true in AccountManager.
                try {
                    if (type == null || type.isEmpty()) {
                        continue
                    }
                    AccountManager.getInstance().setClosePushWhenDesktopActive(value.toBoolean())
                } catch (ex: Throwable) {
                    ex.printStackTrace()
                    AccountManager.getInstance().setClosePushWhenDesktopActive(true)
                }
            }
        }
        } finally {
            cursor?.close()
        }
        // public switch defaults to on when no row was stored
        if (!flag) {
            config.publicSwitch = true
        }
        return config
    }

    /**
     * Reads the securityphone row, giving null when there is no helper. The setter logs the insert
     * row id or the update count, then writes the value onto UserManager's current user.
     */
    var securityPhone: String?
        get() {
            return dbHelper?.queryForObject(
                ::readSecurityPhoneValue, "select * from my_private_info where my_private_info_type=?", arrayOf("securityphone")
            ) as String?
        }
        set(securityPhone) {
            val cv = ContentValues()
            cv.put("my_private_info_type", "securityphone")
            cv.put("my_private_info_typevalue", securityPhone)
            if (isExitsByName("securityphone")) {
                val ret = update(
                    "my_private_info", cv, "my_private_info_type=?", arrayOf("securityphone")
                )
                Log.i(TAG, "update security phone:$securityPhone,ret:$ret")
            } else {
                val ret = insert("my_private_info", cv)
                Log.i(TAG, "insert security phone:$securityPhone,ret:$ret")
            }
            UserManager.getInstance().getUserMe().securityPhone = securityPhone
        }

    /**
     * Upserts secModeSwitchHidden as "true" or "false" text and copies it into AccountManager;
     * getPrivacyConfig has no branch for this key.
     */
    fun setSecModeSwitchHidden(isOpen: Boolean) {
        val cv = ContentValues()
        cv.put("my_private_info_typevalue", "" + isOpen)
        cv.put("my_private_info_type", "secModeSwitchHidden")
        if (isExitsByName("secModeSwitchHidden")) {
            update(
                "my_private_info", cv, "my_private_info_type=?", arrayOf("secModeSwitchHidden")
            )
        } else {
            insert("my_private_info", cv)
        }
        AccountManager.getInstance().setSecModeSwitchHide(isOpen)
    }

    /**
     * Stores the number as decimal text through the String overload, which also handles id_no,
     * then copies the four count keys into AccountManager; getPrivacyConfig reads them back with
     * toLong. For example, (5, "sip_count") stores "5" and sets the sip count to 5.
     */
    fun setOtherPrivacy(value: Long, key: String) {
        setOtherPrivacy("" + value, key)
        if ("no_shot_count" == key) {
            AccountManager.getInstance().setNoShotCount(value)
        } else if ("remoute_destroy_count" == key) {
            AccountManager.getInstance().setRemoteDestroyCount(value)
        } else if ("unstable_count" == key) {
            AccountManager.getInstance().setUnstableCount(value)
        } else if ("sip_count" == key) {
            AccountManager.getInstance().setSipCount(value)
        }
    }

    /**
     * Upserts any key; of all keys, only id_no is also copied into AccountManager, through
     * setIDNO.
     */
    fun setOtherPrivacy(value: String, key: String) {
        val cv = ContentValues()
        cv.put("my_private_info_type", key)
        cv.put("my_private_info_typevalue", value)
        if (isExitsByName(key)) {
            update(
                "my_private_info", cv, "my_private_info_type=?", arrayOf(key)
            )
        } else {
            insert("my_private_info", cv)
        }
        if ("id_no" == key) {
            AccountManager.getInstance().setIDNO(value)
        }
    }

    /**
     * Returns 0 without a helper; otherwise returns the helper's update result for the where
     * clause.
     */
    fun update(table: String, values: ContentValues, whereClause: String, whereArgs: Array<String>): Int {
        return if (dbHelper == null) {
            0
        } else dbHelper!!.update(table, values, whereClause, whereArgs)
    }
    /**
     * Like the two methods below, this sets AccountManager first and then stores the text form
     * that getPrivacyConfig parses back on the next load.
     */
    fun updateClosePushWhenDeskTopActive(value: Boolean){
        AccountManager.getInstance().setClosePushWhenDesktopActive(value)
        updatePrivacyToDB("close_push_when_desktop_active", "" + value)
    }

    fun updateUserVisibleDayForMiyun(value: Boolean) {
        AccountManager.getInstance().setUserVisibleForMiyun(value)
        updatePrivacyToDB("private_info_user_visible_day_used_for_miyun", "" + value)
    }

    fun updateUserVisibleDay(int: Int) {
        AccountManager.getInstance().setUserVisibleDay(int)
        updatePrivacyToDB("private_info_user_visible_day", "" + int)
    }

    /**
     * Replaces the cached signature with Base64 of the serialized message, or "" for null, so
     * checkSignatureData sees the new value at once. The row under the key that lazyLoadSignature
     * reads is written only when sendToServer is true, and signatureLoaded is left unchanged.
     */
    fun updateSignatureInfo(sendToServer:Boolean,signature: Akeychat.SignatureInfos?) {
        if (signature == null) {
            signatureInfo = ""
        } else {
            signatureInfo = Base64Codec.encodeBytes(signature.toByteArray())
        }
        if(sendToServer) {
            updatePrivacyToDB("8F4B1BA73EF2DE06", signatureInfo)
        }
    }

    /**
     * Upserts one key/value row without copying anything into AccountManager; callers such as the
     * three methods above do that copy themselves.
     */
    fun updatePrivacyToDB(key: String, value: String) {
        val cv = ContentValues()
        cv.put("my_private_info_type", key)
        cv.put("my_private_info_typevalue", value)
        if (isExitsByName(key)) {
            update(
                "my_private_info", cv, "my_private_info_type=?", arrayOf(key)
            )
        } else {
            insert("my_private_info", cv)
        }
    }

}
