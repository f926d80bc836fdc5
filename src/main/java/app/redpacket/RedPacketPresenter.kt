package app.redpacket

/** Sending a red packet: check the amount, load the themes, pay and send. */
interface RedPacketPresenter {
    fun checkRedPocket(total: String, num: String)

    fun getPocketTheme()

    fun send(map: Map<String, String>)
}
