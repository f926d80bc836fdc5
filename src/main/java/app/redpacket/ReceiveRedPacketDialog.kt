/*
 * Shows a modal popup for receiving a red packet and, when its open button is tapped, asks the
 * wallet API to claim it. The factory calls the private constructor, and the init block builds the
 * popup, fills its views and shows it centred over the activity window, so creating an instance
 * also displays it. Views are found through containerView, which is the popup's content view, so
 * the views can only be filled after the popup exists. Claim subscriptions go into a
 * CompositeDisposable that is cleared when the popup is dismissed; a successful claim spins the
 * open button and hands the dialog to OpenAnimatorListener.
 */
package app.redpacket

import ak.im.module.Group
import ak.im.modules.redpacket.RedPacketMessageBody
import ak.im.sdk.manager.ImageLoader
import ak.im.ui.activity.ActivityBaseApi
import ak.im.utils.Log
import android.animation.ObjectAnimator
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import api.ApiProvider
import api.BaseResponse
import api.ResultObserver
import com.akpopup.AKPopup
import display.DisplayNameUtils
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import kotlinx.android.extensions.LayoutContainer
import popup.AkPopupWindow
import reactive.RxTransformers
import h.ViewUtils
import ak.im.R

class ReceiveRedPacketDialog private constructor(
    private val baseActivity: ActivityBaseApi,
    private val group: Group?,
    private val redPacketBody: RedPacketMessageBody,
    internal val doTips: () -> Unit
) : BaseDialog, LayoutContainer {
    /**
     * The group defaults to null for one-to-one chats; a null group selects the single-chat sender
     * name and title format in setupViews.
     */
    companion object Factory {
        @JvmStatic
        fun newInstance(
            iBaseActivity: ActivityBaseApi, group: Group? = null,
            redPacketMessageBody: RedPacketMessageBody,
            doTips: () -> Unit
        ): ReceiveRedPacketDialog {
            return ReceiveRedPacketDialog(iBaseActivity, group, redPacketMessageBody, doTips)
        }
    }

    /**
     * Stays null until popup() assigns it during init, so every call through it is null-safe.
     */
    var popup: AKPopup? = null
    /**
     * Cleared rather than disposed on dismissal, so the container can still accept later
     * subscriptions.
     */
    private var disposables: CompositeDisposable? = CompositeDisposable()

    /**
     * Building the object is what shows the dialog; callers make no separate show call.
     */
    init {
        popup()
    }

    private fun setupViews() {
        // Matches the theme whose id, as a string, equals themeid; with no match both URLs stay
        // empty and the loader gets an empty URL alongside the bundled ic_red_packet_dialog
        // drawable for the background.
        val theme = RedPacketConfig.instance.redPackageThemeList.find {
            it.id.toString() == redPacketBody.themeid
        }
        var url = ""
        var url1 = ""
        theme?.let {
            // The x3 image is used for the full background and the x1 image for the open button.
            url = it.url.x3
            url1 = it.url.x1
        }
        containerView?.apply {
            val iv_bg = findViewById<ImageView>(R.id.mIVRedPacketBg)
            ImageLoader.getInstance().displayImage(
                url, R.drawable.ic_red_packet_dialog, iv_bg,
                ImageView.ScaleType.CENTER_CROP
            )
            val iv_open = findViewById<ImageView>(R.id.mIVOpen)
            ImageLoader.getInstance().displayImage(
                url1, -1, iv_open
            )
            //标题
            val tv_title = findViewById<TextView>(R.id.mTVTitle)
            tv_title.text = redPacketBody.title

            // 红包类型和发送人

            var sender: String? = if (group == null) {
                DisplayNameUtils.getUserDisplayNameWithoutOrgGroup(redPacketBody.creater)
            } else {
                DisplayNameUtils.getGroupUserDisplayNameWithoutOrgGroup(
                    redPacketBody.creater,
                    group.simpleName
                )
            }

            // groupRedpocketType 为 ave 时显示等额红包，否则显示随机红包
            val type_str = if (redPacketBody.groupRedpocketType == "ave")
                baseActivity.getString(R.string.ylt_identical_red_packet)
            else baseActivity.getString(R.string.ylt_random_red_packet)
            // Single chats format the title with the sender only, while group chats also include
            // the equal-or-random type string.
            var red_type: String? = if (group == null) {
                baseActivity.activity.getString(R.string.ylt_red_packet_of_somebody, sender)
            } else {
                baseActivity.activity.getString(R.string.ylt_red_packet_of_somebody_mode, sender, type_str)
            }
            val tv_group_red_packet_type = findViewById<TextView>(R.id.mTVGroupRedPocketType)
            tv_group_red_packet_type.text = red_type

            findViewById<ImageView>(R.id.mIVClosePay).setOnClickListener {
                onCloseClick(it)
            }

            findViewById<ImageView>(R.id.mIVOpen).setOnClickListener {
                onOpenClick(it)
            }
        }

    }

    private fun onCloseClick(view: View) {
        popup?.dismiss()
    }

    /**
     * Each tap sends a new claim request for the packet's walletid; failure and error both dismiss
     * the popup, while success leaves it open and starts the animation.
     */
    private fun onOpenClick(view: View) {
        Log.i(
            "ReceiveRedPacketDialogImpl",
            "try to open red packet, walletid " + redPacketBody.walletid
        )
        ApiProvider.getWealedgerAPI().pocketReceive(redPacketBody.walletid)
            .compose(RxTransformers.applyObservableAsync())
            .subscribe(object : ResultObserver<BaseResponse>(baseActivity) {

                override fun onFailure(errorMsg: String?) {
                    super.onFailure(errorMsg)
                    popup?.dismiss()
                    Log.i(
                        "ReceiveRedPacketDialogImpl", "open red packet failed " +
                                "walletid = " + redPacketBody.walletid + "  " + errorMsg
                    )
                }

                override fun onError(throwable: Throwable) {
                    super.onError(throwable)
                    Log.i(
                        "ReceiveRedPacketDialogImpl", "open red packet failed " +
                                "walletid = " + redPacketBody.walletid + " " + throwable.message
                    )
                    popup?.dismiss()
                }

                override fun onHandleSuccess(response: BaseResponse) {
                    Log.i(
                        "ReceiveRedPacketDialogImpl",
                        "open red packet success walletid = " + redPacketBody.walletid
                    )
                    // Turns the open button a full 360 degrees around its vertical axis over 800
                    // ms; the listener gets this dialog so it can act when the animation events
                    // fire.
                    var objectAnimator: ObjectAnimator = ObjectAnimator.ofFloat(
                        containerView?.findViewById<ImageView>(R.id.mIVOpen),
                        "rotationY", 0f, 360F
                    )
                    objectAnimator.duration = 800
                    objectAnimator.addListener(OpenAnimatorListener(this@ReceiveRedPacketDialog))
                    objectAnimator.start()
                }

                // Adding the disposable here lets onPopupDismissed cancel a request still in
                // flight.
                override fun onSubscribe(d: Disposable) {
                    super.onSubscribe(d)
                    disposables?.add(d)
                }

            })
    }

    private fun onPopupSizeReady(
        popupWindow: AkPopupWindow, width: Int, height: Int,
        x: Int, y: Int
    ) {
    }

    private fun onPopupDismissed() {
        disposables?.clear()
    }

    /**
     * The content is 253 by 500 dp converted to pixels, outside touches do not close it, and the
     * window behind is dimmed with black_33 at 0.5.
     */
    private fun popup() {
        val width = ViewUtils.dp2px(253F, baseActivity.activity)
        val height = ViewUtils.dp2px(500F, baseActivity.activity)
        val bg = ContextCompat.getColor(baseActivity.activity, R.color.black_33)
        popup = AKPopup.create(baseActivity.activity)
            .setContentView(R.layout.pop_receive_red_package)
            .setSize(width, height)
            .setOutsideTouchable(false)
            .setFocusAndOutsideEnable(true)
            .setBackgroundDimEnable(true)
            .setDimColor(bg)
            .setDimValue(0.5F)
            .setOnRealWHAlreadyListener(object : AKPopup.OnRealWHAlreadyListener {
                override fun onRealWHAlready(
                    popupWindow: AkPopupWindow,
                    width: Int,
                    height: Int,
                    x: Int,
                    y: Int
                ) {
                    this@ReceiveRedPacketDialog.onPopupSizeReady(popupWindow, width, height, x, y)
                }

            })
            .setOnDismissListener {
                this@ReceiveRedPacketDialog.onPopupDismissed()
            }
            .apply()
        // Must run after apply() has assigned popup, because containerView reads popup's content
        // view.
        setupViews()
        val rootDecorView = baseActivity.window.decorView.rootView
        // Shown centred with zero offsets over the activity's root decor view.
        popup?.showAtLocation(rootDecorView, Gravity.CENTER, 0, 0)
    }

    override fun dismiss() {
        popup?.dismiss()
    }

    override val containerView: View?
        get() = popup?.contentView

    /**
     * A true result dismisses the popup; false only logs and keeps it open.
     */
    override fun handleResult(result: Boolean) {
        if (result) {
            popup?.dismiss()
        } else {
            Log.i("ReceiveRedPacketDialogImpl", "handleResult false")
        }
    }
}
