/*
 * Popup that opens as soon as it is constructed and shows the files to send, their total size and
 * the target, with cancel, direct-send and DLP-settings actions. Opening it puts the shared DLP
 * manager into CONFIG_MODE and stores the group's simple name. The settings action seeds a default
 * pending config and opens DLPSettingActivity. The popup subscribes to the event bus once its
 * layout is measured and unsubscribes on dismiss. A DlpInfoEvent assigns the received config to
 * each file path, clears the pending config and fires the confirm callback.
 */
package ak.im.modules.dlp

import ak.im.module.CurrentDLPExtraInfo
import ak.im.module.Group
import ak.im.sdk.manager.ImageLoader
import ak.im.utils.EventBusHelper
import ak.im.utils.FileUtil
import android.app.Activity
import android.text.format.Formatter
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.akpopup.AKPopup
import container.ContainerDialog
import event.DlpInfoEvent
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import h.ViewUtils
import java.io.File
import ak.im.R

class DlpSendDialog private constructor(
    private val activity: Activity,
    /**
     * 发给的目标
     */
    private val targetName: String,
    /**
     * 要发的文件
     */
    private val filePaths: List<String>,
    /**
     * 指定是否是文件发送类型
     */
    private val isFileType: Boolean,
    /**
     * 当前群组
     */
    private val group: Group?
) : DlpSendView, ContainerDialog {
    companion object {
        @JvmStatic
        var isSaveCurrentDLPConfig: Boolean = false

        @JvmStatic
        @JvmOverloads
        fun newInstance(
            activity: Activity,
            targetName: String,
            filePatList: List<String>,
            isFileType: Boolean = false,
            group: Group? = null
        ): DlpSendDialog {
            return DlpSendDialog(activity, targetName, filePatList, isFileType = isFileType, group = group)
        }
    }

    private var popup: AKPopup? = null
    private var contentView: View? = null

    /**
     * 确定发送时的回调
     */
    private var confirmToSendCallback: (() -> Unit)? = null


    /**
     * The popup is built and shown during construction, so filePaths must be non-empty because
     * later steps read filePaths[0].
     */
    init {
        showPopup()
    }

    override fun getContainerView(): View? {
        return popup?.contentView
    }


    private fun bindContent() {
        contentView = popup?.contentView
        /*
          显示文件
         */
        loadThumbnail()

        // Sizes are summed across all files, e.g. 1 KB plus 2 KB gives 3 KB, and the total is
        // formatted for display.
        val fileCount = filePaths.size //文件数量
        var totalFileSize = 0L //文件大小
        filePaths.forEach {
            totalFileSize += File(it).length()
        }
        val fileSizeStr = Formatter.formatFileSize(activity, totalFileSize)
        /*
          多文件顶部显示多个文件，底部显示多个文件的总大小
         */
        if (fileCount > 1) {
            // containerView is getContainerView, the popup's content view.
            containerView?.findViewById<TextView>(R.id.tvFileName)!!.text =
                contentView?.context?.getString(R.string.dlp_dlp_dialog_tile, fileCount)
            containerView?.findViewById<TextView>(R.id.tvFileSize)?.text =
                contentView?.context?.getString(R.string.dlp_dlp_dialog_file_size, fileSizeStr)
        } else {
            containerView?.findViewById<TextView>(R.id.tvFileName)!!.text = File(filePaths[0]).name
            containerView?.findViewById<TextView>(R.id.tvFileSize)?.text = fileSizeStr
        }
        /*
          发给目标
         */
        containerView?.findViewById<TextView>(R.id.tvDLPSendTarget)?.text = targetName
        /*
          点击取消
         */
        containerView?.findViewById<TextView>(R.id.tvDLPCancel)?.setOnClickListener {
            // This closes the popup directly rather than through dismiss(), so the stored group
            // name is kept.
            popup?.dismiss()
        }
        /*
          点击文件发送权限设置
         */
        containerView?.findViewById<TextView>(R.id.tvDLPSetting)?.setOnClickListener {
            /*
            创建并保存一份默认的DLP配置
             */
            ensureDlpConfigExtraInfo()
            DLPSettingActivity.start(activity)
        }
    }

    /**
     * 显示弹窗
     */
    private fun showPopup() {
        // Fixed 288 x 163 dp dialog size, converted to pixels for this activity.
        val width = ViewUtils.dp2px(288.0f, activity)
        val height = ViewUtils.dp2px(163.0f, activity)
        val dimColor = ContextCompat.getColor(activity, R.color.black_33)
        popup = AKPopup.create(activity)
            .setContentView(R.layout.pop_dlp)
            .setSize(width, height)
            .setOutsideTouchable(false)
            .setFocusAndOutsideEnable(false)
            .setBackgroundDimEnable(true) //让背景变暗
            .setDimColor(dimColor) //变暗的颜色
            .setDimValue(0.5f) //变暗的透明度
            .setOnRealWHAlreadyListener { _, _, _, _, _ ->
                /*
                布局完成后再注册事件
                 */
                EventBusHelper.register(this)
            }
            .setOnDismissListener {
                /*
                弹窗dismiss的时候取消接受
                 */
                EventBusHelper.unregister(this)
            }
            .apply()
        /*
        给弹窗加载内容
         */
        bindContent()
        // The window's root view is only an anchor; the popup is centered with no offset.
        val mContentView = activity.window.decorView.rootView
        popup?.showAtLocation(mContentView, Gravity.CENTER, 0, 0)

        /*
         设置全局变量
         */
        enterConfigMode()
    }

    /**
     * 进入dlp配置模式
     */
    private fun enterConfigMode() {
        DLPManger.instance.mCurrentMode = DLPModeEnum.CONFIG_MODE
        // A null group is stored as an empty name, which DlpLimitPresenterImpl uses to choose
        // between the group member picker and the general user picker.
        DLPManger.instance.mGroupSimpleName = "${group?.simpleName ?: ""}"
    }

    /**
     * 确保创建一个默认的DLP配置实例
     */
    private fun ensureDlpConfigExtraInfo() {
        // With the flag false, or no saved config, a fresh default is created each time settings
        // opens; otherwise the existing config is kept.
        val savedInfo = if (isSaveCurrentDLPConfig) DLPManger.instance.mDLPConfigExtraInfo else null
        if (savedInfo == null) {
            val accessNameList = emptyList<String>()
            val defaultInfo = DLPManger.transformDLPNullValue2Default(DLPManger.nullValueDLPInfo)
            // The default config is tied to the first file path only.
            val currentDLPExtraInfo = CurrentDLPExtraInfo(filePaths[0], defaultInfo)
            DLPManger.instance.mDLPConfigExtraInfo = currentDLPExtraInfo
        }
    }

    /**
     * 加载文件缩略图
     */
    private fun loadThumbnail() {
        // File sends show an icon for the file type; other sends load the first path as an image,
        // with a default placeholder.
        if (isFileType) {
            ImageLoader.getInstance().displayResourceImage(
                containerView?.findViewById<ImageView>(R.id.ivFileThumb),
                FileUtil.getImageResId(
                    FileUtil.getFileType(
                        filePaths[0], false
                    )
                )
            )
        } else {
            ImageLoader.getInstance().displayImage(
                filePaths[0],
                R.drawable.ic_default_app,
                containerView?.findViewById<ImageView>(R.id.ivFileThumb)
            )
        }
    }

    override fun dismiss() {
        popup?.dismiss()
        /*
        置空群名称
         */
        DLPManger.instance.mGroupSimpleName = ""
    }

    /**
     * 收到DLP配置后保存到各个文件并确认发送
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: DlpInfoEvent) {
        filePaths.forEach {
            // The same config object is stored for every path, replacing any entry already mapped
            // to it.
            DLPManger.instance.mDLPInfoMap.put(it, event.dlpInfo)
        }
        // Clearing this means the next settings tap seeds a new default config.
        DLPManger.instance.mDLPConfigExtraInfo = null
        confirmToSendCallback?.invoke()
    }

    override fun setConfirmSendListener(confirmToSend: () -> Unit) {
        confirmToSendCallback = confirmToSend
    }

    override fun setSendDirectlyListener(sendDirectlyListener: View.OnClickListener) {
        // Content already exists because init has bound it, so the listener attaches straight
        // away.
        containerView?.findViewById<TextView>(R.id.tvDLPDirectSend)?.setOnClickListener(sendDirectlyListener)
    }
}
