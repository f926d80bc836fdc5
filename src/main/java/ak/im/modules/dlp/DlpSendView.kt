package ak.im.modules.dlp

import android.view.View

/**
 * The popup asking how to send files: directly, or after setting who may open them.
 */
interface DlpSendView {
    fun dismiss()

    fun setConfirmSendListener(confirmToSend: () -> Unit)

    fun setSendDirectlyListener(sendDirectlyListener: View.OnClickListener)
}
