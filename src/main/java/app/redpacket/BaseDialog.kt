package app.redpacket

/** A red packet dialog: closes, and learns how its request ended. */
interface BaseDialog {
    fun dismiss()

    fun handleResult(result: Boolean)
}
