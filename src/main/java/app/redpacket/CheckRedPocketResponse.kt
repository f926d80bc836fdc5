package app.redpacket

import api.BaseResponse

/** The wallet's reply to checking a red packet before paying. */
class CheckRedPocketResponse : BaseResponse() {
    val data: Data = Data()

    class Data {
        /** The transaction the payment and the send belong to. */
        val transid: String = ""
    }
}
