package app.redpacket

import api.BaseResponse

/** The wallet's reply to sending a red packet: data is the new packet's wallet id. */
class ApiError : BaseResponse() {
    val data: Any? = null
}
