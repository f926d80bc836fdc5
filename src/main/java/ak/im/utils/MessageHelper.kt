package ak.im.utils

import ak.im.module.ChatMessage
import ak.im.sdk.manager.MessageManager
import ak.im.ui.activity.ActivityBaseApi
import ak.im.ui.view.FaceRelativeLayout
import io.reactivex.schedulers.Schedulers
import java.io.File

/** Sending a file that may still be on its way to the device (a favourite emoticon). */
object MessageHelper {
    /** How long (ms) to wait for the emoticon file to arrive before giving up. */
    const val EMOTICON_DURATION = 10_000L

    private const val POLL_MS = 200L
    private val TEXT_LIKE_TYPES = setOf("text", "card", "ak_call", "ak_mcu_call", "articles", "webpage",
        "redpocket", "tips_redpocket")

    /**
     * Waits up to duration ms for path to exist, then sends it to "to" as an image message
     * (an emoticon when fileType is "emoticon"). Runs on the caller's (background) thread; the
     * host's progress dialog is closed at the end.
     */
    @JvmStatic
    fun sendFileMessage(duration: Long, path: String, mime: String, fileType: String, to: String, host: FaceRelativeLayout) {
        val deadline = System.currentTimeMillis() + duration
        while (!File(path).isFile && System.currentTimeMillis() < deadline) {
            Thread.sleep(POLL_MS)
        }
        if (!File(path).isFile || to.isEmpty()) {
            Log.w("MessageHelper", "nothing sent: $path ($mime) to '$to'")
            dismiss(host)
            return
        }
        val chatType = if (to.contains("@conference.")) "group" else "single"
        val message = MessageManager.generateOneImageMessage(path, to, chatType, "", "never_burn", 0, "",
            null, null, fileType == "emoticon")
        MessageManager.saveAndSendMessage(message)
            .subscribeOn(Schedulers.io())
            .subscribe({ dispatchSend(message) }, { AkeyChatUtils.logException(it) })
        dismiss(host)
    }

    /** Queues a saved message on the sender: text-like types by the text path, the rest as files. */
    @JvmStatic
    fun dispatchSend(message: ChatMessage) {
        val textLike = message.type in TEXT_LIKE_TYPES
        val task = if (textLike) MessageManager.getInstance().handleTxtMsgBeforeSend(message, true)
        else MessageManager.getInstance().handleFileMsgBeforeSend(message)
        if (task == null) {
            Log.w("MessageHelper", "no sender for ${message.chatType} message ${message.uniqueId}")
            return
        }
        MessageManager.addHandlerIntoSender(task)
    }

    private fun dismiss(host: FaceRelativeLayout) {
        host.post { (host.activity as? ActivityBaseApi)?.dismissPGDialog() }
    }
}
