package ak.im.sdk.manager

import ak.db.DatabaseHelper
import ak.im.R
import ak.im.module.Emoticon
import ak.im.utils.BitmapUtil
import ak.im.utils.EventBusHelper
import ak.im.utils.FileUtil
import ak.im.utils.ImageUtil
import ak.im.utils.Log
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.asim.protobuf.Akeychat
import com.google.protobuf.ByteString
import event.ToastEventFactory
import g.RefreshEvent
import iq.ManagerIQ
import org.jivesoftware.smack.packet.IQ
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * 自定义表情管理: the user's custom emoticons. The server holds them; the list is kept in the
 * table "emoticons" and each image in FileUtil.getEmoticonPath(id), ready to be sent.
 */
class EmoticonManager private constructor() {
    companion object {
        private const val TAG = "EmoticonManager"
        private const val TABLE = "emoticons"
        /** Emoticons larger than this on either side are shrunk before sending. */
        private const val MAX_SIDE = 150

        val instance: EmoticonManager by lazy { EmoticonManager() }
    }

    private val emoticons = ConcurrentHashMap<String, Emoticon>()

    /** The emoticons by id. */
    val currentEmoticon: Map<String, Emoticon>
        get() = emoticons

    /**
     * Loads the emoticons stored for the current account.
     */
    fun initlize() {
        val db = DatabaseHelper.getDataBaseHelper()
        db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE (id TEXT PRIMARY KEY, info BLOB)")
        val list = db.queryForList(DatabaseHelper.RowMapper { cursor, _ ->
            Akeychat.EmoticonInfo.parseFrom(cursor.getBlob(0))
        }, "SELECT info FROM $TABLE", null)
        emoticons.clear()
        list.forEach { emoticons[it.id] = toEmoticon(it) }
        Log.i(TAG, "local emoticons:" + emoticons.size)
    }

    /**
     * Blocking fetch of the emoticon list (SyncManager calls it when the list version changed):
     * downloads the images not yet on disk and drops the emoticons gone from the server.
     */
    @Synchronized
    fun syncEmoticons(): Int {
        val response = Akeychat.EmoticonListResponse.parseFrom(ManagerIQ.query("emoticon.list", IQ.Type.get, null))
        checkResult(response.result)
        val db = DatabaseHelper.getDataBaseHelper()
        val fresh = HashMap<String, Emoticon>()
        for (info in response.emoticonsList) {
            val path = FileUtil.getEmoticonPath(info.id)
            if (!File(path).exists()) {
                val data = Akeychat.EmoticonGetResponse.parseFrom(ManagerIQ.query("emoticon.get", IQ.Type.get,
                        Akeychat.EmoticonGetRequest.newBuilder().setId(info.id).build()))
                checkResult(data.result)
                BitmapUtil.saveFile(data.data.toByteArray(), path)
            }
            if (!emoticons.containsKey(info.id)) saveRow(db, info)
            fresh[info.id] = toEmoticon(info)
        }
        val gone = emoticons.keys.filter { !fresh.containsKey(it) }
        removeLocal(gone)
        emoticons.putAll(fresh)
        EventBusHelper.sendEvent(RefreshEvent())
        return emoticons.size
    }

    /**
     * Adds a picked image as an emoticon; a failure is shown as a toast.
     */
    fun addEmoticon(path: String?) {
        if (path.isNullOrEmpty()) {
            Log.w(TAG, "no image to add")
            return
        }
        try {
            upLoadToServer(path)
        } catch (e: Exception) {
            Log.w(TAG, "add emoticon failed:" + e.message)
            EventBusHelper.sendEvent(ToastEventFactory.newToastEvent(R.string.emoticon_add_failed))
        }
    }

    /**
     * Blocking upload of an image file as a new emoticon; throws when the server refuses it.
     */
    fun upLoadToServer(path: String) {
        val file = File(path)
        val request = Akeychat.EmoticonAddRequest.newBuilder()
                .setName(file.name)
                .setData(ByteString.copyFrom(file.readBytes()))
                .build()
        val response = Akeychat.EmoticonAddResponse.parseFrom(ManagerIQ.query("emoticon.add", IQ.Type.set, request))
        checkResult(response.result)
        val info = response.emoticon
        file.copyTo(File(FileUtil.getEmoticonPath(info.id)), true)
        saveRow(DatabaseHelper.getDataBaseHelper(), info)
        emoticons[info.id] = toEmoticon(info)
        EventBusHelper.sendEvent(RefreshEvent())
        Log.i(TAG, "emoticon added:" + info.id)
    }

    /**
     * Deletes emoticons on the server and here.
     *
     * @return the number the server deleted (0 on failure)
     */
    fun deleteEmoticonIQ(ids: ArrayList<String>): Int {
        return try {
            val response = Akeychat.EmoticonDeleteResponse.parseFrom(ManagerIQ.query("emoticon.delete", IQ.Type.set,
                    Akeychat.EmoticonDeleteRequest.newBuilder().addAllIds(ids).build()))
            checkResult(response.result)
            removeLocal(ids)
            response.deletedCount
        } catch (e: Exception) {
            Log.w(TAG, "delete emoticons failed:" + e.message)
            0
        }
    }

    /**
     * Writes a copy of the image at [src], shrunk to fit 150x150, to [dest].
     */
    fun dealEmoticon(src: String, dest: String) {
        val bitmap = BitmapUtil.zoomBitmap(BitmapFactory.decodeFile(src), MAX_SIDE, MAX_SIDE)
                ?: throw IllegalArgumentException("not an image: $src")
        ImageUtil.saveBitmapFile(bitmap, dest, Bitmap.CompressFormat.PNG)
    }

    private fun removeLocal(ids: Collection<String>) {
        val db = DatabaseHelper.getDataBaseHelper()
        for (id in ids) {
            emoticons.remove(id)
            db.deleteByCondition(TABLE, "id=?", arrayOf(id))
            File(FileUtil.getEmoticonPath(id)).delete()
        }
        EventBusHelper.sendEvent(RefreshEvent())
    }

    private fun saveRow(db: DatabaseHelper, info: Akeychat.EmoticonInfo) {
        val values = ContentValues()
        values.put("info", info.toByteArray())
        if (db.update(TABLE, values, "id=?", arrayOf(info.id)) == 0) {
            values.put("id", info.id)
            db.insert(TABLE, values)
        }
    }

    private fun toEmoticon(info: Akeychat.EmoticonInfo): Emoticon {
        val emoticon = Emoticon()
        emoticon.id = info.id
        emoticon.url = info.id
        emoticon.time = (info.time / 1000).toInt()
        return emoticon
    }

    private fun checkResult(result: Akeychat.OpBaseResult) {
        if (result.returnCode != 0) throw IllegalStateException(result.description)
    }
}
