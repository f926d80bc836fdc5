/*
 * Drives sending a red packet: checkRedPocket validates the total and count and keeps the returned
 * transid, getPocketTheme loads themes into the view and into the shared RedPacketConfig list that
 * the receive dialog searches, and send posts the form together with that transid. The check
 * should therefore succeed before send, otherwise send posts an empty transid. On a zero return
 * code, send builds a RedPacketMessageBody from the form values, hands it to the sender factory
 * and closes the page. Every request is bound to the view's auto-dispose scope.
 */
package app.redpacket

import ak.im.modules.redpacket.RedPacketMessageBody
import ak.im.sdk.manager.AccountManager
import ak.im.utils.AkeyChatUtils
import android.text.TextUtils
import android.widget.Toast
import api.ApiProvider
import api.BaseResponse
import api.ResultObserver
import reactive.RxTransformers

class RedPacketPresenterImpl(private val mView: RedPacketView) : RedPacketPresenter {

    /**
     * Holds the transid from the most recent successful check; it stays empty until then.
     */
    var transId: String = ""

    override fun checkRedPocket(total: String, num: String) {
        ApiProvider.getWealedgerAPI().checkRedPocket(total, num)
            .compose(RxTransformers.applyObservableAsync())
            .`as`(mView.bindAutoDispose())
            .subscribe({ onCheckRedPocketSuccess(it) }, { onRxError(it) })
    }

    override fun getPocketTheme() {
        ApiProvider.getWealedgerAPI().getPocketTheme()
            .compose(RxTransformers.applyObservableAsync())
            .`as`(mView.bindAutoDispose())
            .subscribe({ onThemeListLoaded(it) }, { onRxError(it) })
    }

    override fun send(map: Map<String, String>) {
        // The cast means put writes transid into the caller's own map object, not into a copy.
        val params = map as MutableMap
        params.put("transid", transId)
        ApiProvider.getWealedgerAPI().sendPocket(params)
            .compose(RxTransformers.applyObservableAsync())
            .`as`(mView.bindAutoDispose())
            .subscribe(object : ResultObserver<ApiError>(mView.iBaseActivity, true) {
                // Only returnCode 0 counts as success; any other code goes to onHandleError.
                override fun checkData(response: BaseResponse) = response.returnCode == 0

                override fun onHandleSuccess(response: ApiError) {
                    mView.handleDialog(true)
                    val walletId = response.data as String
                    val sessionType = mView.getSessionType()
                    // A session type of exactly "group" gives group_redpocket; any other value,
                    // null included, gives single_redpocket.
                    var redPacketSessionType = if (TextUtils.equals(sessionType, "group"))
                        "group_redpocket" else
                        "single_redpocket"

                    val redPacketMessage = RedPacketMessageBody()
                    redPacketMessage.creater = AccountManager.getInstance().username
                    redPacketMessage.reciver = mView.getName()
                    redPacketMessage.walletid = walletId
                    redPacketMessage.groupRedpocketType = params["type"]?:""
                    redPacketMessage.setMRedPacketSessionType(redPacketSessionType)
                    redPacketMessage.setThemeid(params["theme"]?:"")
                    redPacketMessage.title = params.get("title") ?: ""
                    redPacketMessage.status = "canopen"
                    // A missing num gives 1, for example {"num":"5"} gives 5, and non-numeric text
                    // throws NumberFormatException.
                    redPacketMessage.number = params["num"]?.toInt()?:1

                    RedPacketSenderFactory.newInstance()
                        .prepareSendRedPacketMessage(
                            redPacketMessage, mView.getWith(),
                            sessionType
                        )
                    mView.closePage()
                }

                // Shows the server description as a long toast and tells the view the send did not
                // succeed.
                override fun onHandleError(response: ApiError) {
                    Toast.makeText(
                        mView.iBaseActivity.context, response.description, Toast.LENGTH_LONG
                    ).show()
                    mView.handleDialog(false)
                }
            })
    }

    private fun onCheckRedPocketSuccess(it: CheckRedPocketResponse) {
        mView.showPayDialog(it)
        transId = it.data.transid
    }

    private fun onRxError(it: Throwable) {
        AkeyChatUtils.logRXException(it)
    }

    /**
     * The shared list is cleared and refilled in place instead of being replaced, so anything
     * holding the same list reference sees the new themes.
     */
    private fun onThemeListLoaded(it: ThemeListResponse) {
        mView.refreshRedPackagesTheme(it)
        val list = RedPacketConfig.instance.redPackageThemeList
        list.run {
            clear()
            addAll(it.data)
        }
    }
}
