package ak.im.modules.dlp

import ak.im.module.ChatMessage
import ak.im.module.CurrentDLPExtraInfo
import android.view.View
import android.widget.ImageView
import java.util.concurrent.ConcurrentHashMap

/**
 * 文件防泄漏(DLP)管理: holds the access lists chosen for files before they are sent, and the
 * lists of the file messages made from them.
 */
class DLPManger private constructor() {
    companion object {
        val instance: DLPManger by lazy { DLPManger() }

        /** A DLPInfo with every value unset (no access list: everyone may open the file). */
        val nullValueDLPInfo: DLPInfo = DLPInfo()

        @JvmStatic
        fun setUserDLPIcon(icon: ImageView, support: Boolean) {
            icon.visibility = if (support) View.VISIBLE else View.GONE
        }

        /**
         * Moves the access list chosen for [srcPath] onto the file message made from it.
         */
        @JvmStatic
        fun generateOneGenFileMsgExtra(msg: ChatMessage, srcPath: String?) {
            if (srcPath == null) return
            val info = instance.mDLPInfoMap.remove(srcPath) ?: return
            val uniqueId = msg.uniqueId ?: return
            instance.msgDLPInfoMap[uniqueId] = info
        }

        /** The access list a received file message carries (null: everyone). */
        @JvmStatic
        fun putMsgDLPInfo(uniqueId: String?, accessUserNames: List<String>?) {
            if (uniqueId == null || accessUserNames == null) return
            instance.msgDLPInfoMap[uniqueId] = DLPInfo().apply { accessUserNameList = ArrayList(accessUserNames) }
        }

        /**
         * The access list of a file message; a message without one gives the full-access default.
         */
        @JvmStatic
        fun getMsgDLPDetailsWrapper(msg: ChatMessage): DLPInfo {
            val info = msg.uniqueId?.let { instance.msgDLPInfoMap[it] }
            return transformDLPNullValue2Default(info)
        }

        /**
         * A copy of [info], or a full-access DLPInfo (null list) when there is none.
         */
        fun transformDLPNullValue2Default(info: DLPInfo?): DLPInfo {
            val result = DLPInfo()
            result.accessUserNameList = info?.accessUserNameList?.let { ArrayList(it) }
            return result
        }
    }

    var mCurrentMode: DLPModeEnum = DLPModeEnum.VIEW_MODE

    var mGroupSimpleName: String = ""

    /** The settings being edited in DLPSettingActivity. */
    var mDLPConfigExtraInfo: CurrentDLPExtraInfo? = null

    /** Access lists keyed by local file path, set before the file is sent or forwarded. */
    val mDLPInfoMap: MutableMap<String, DLPInfo> = ConcurrentHashMap()

    /** Access lists of file messages, keyed by message unique id. */
    private val msgDLPInfoMap: MutableMap<String, DLPInfo> = ConcurrentHashMap()
}
