package app.redpacket

import api.BaseResponse

/** The red packet themes the wallet offers. */
class ThemeListResponse : BaseResponse() {
    val data: Collection<Theme> = emptyList()

    class Theme {
        val id: Int = 0
        val url: Urls = Urls()
    }

    /** x1: the open button; x3: the background. */
    class Urls {
        val x1: String = ""
        val x3: String = ""
    }
}
