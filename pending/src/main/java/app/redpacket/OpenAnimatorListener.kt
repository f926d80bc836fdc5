package app.redpacket

import android.animation.Animator

/** When the open button's spin ends, the red packet has been taken: the dialog closes. */
class OpenAnimatorListener(private val dialog: ReceiveRedPacketDialog) : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {}

    override fun onAnimationEnd(animation: Animator) {
        dialog.handleResult(true)
    }

    override fun onAnimationCancel(animation: Animator) {
        dialog.handleResult(false)
    }

    override fun onAnimationRepeat(animation: Animator) {}
}
