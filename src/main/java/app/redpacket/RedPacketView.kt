package app.redpacket

import ak.im.ui.activity.ActivityBaseApi
import io.reactivex.Observable
import io.reactivex.ObservableConverter

/** The send-red-packet screen, as its presenter sees it. */
interface RedPacketView {
    /** `.as(bindAutoDispose())`: the stream ends with the screen. */
    fun <T> bindAutoDispose(): ObservableConverter<T, Observable<T>>

    val iBaseActivity: ActivityBaseApi

    fun handleDialog(result: Boolean)

    /** "group" or a single chat type. */
    fun getSessionType(): String?

    /** The receiver (user or group name). */
    fun getName(): String

    /** The chat's JID. */
    fun getWith(): String

    fun closePage()

    fun showPayDialog(response: CheckRedPocketResponse)

    fun refreshRedPackagesTheme(response: ThemeListResponse)
}
