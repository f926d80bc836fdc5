package app.redpacket

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

/** When the open button's spin ends, the red packet has been taken: the caller's tips run and the dialog closes. */
class OpenAnimatorListener(private val dialog: ReceiveRedPacketDialog) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        dialog.doTips()
        dialog.handleResult(true)
    }

    override fun onAnimationCancel(animation: Animator) {
        dialog.handleResult(false)
    }
}
