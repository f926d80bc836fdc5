package app.redpacket

/** Red packet settings shared by the screens: the themes last loaded from the wallet. */
class RedPacketConfig private constructor() {
    companion object {
        val instance: RedPacketConfig by lazy { RedPacketConfig() }
    }

    var redPackageThemeList: MutableList<ThemeListResponse.Theme> = mutableListOf()
}
