/*
 * Lists the signed-in desktop sessions held by AccountManager and lets the user sign one out
 * through a bottom dialog. The user can also toggle whether push is muted while a desktop is
 * active, or open device management when no session exists. onCreate builds the list once, and
 * onResume refreshes the notification controls each time the screen returns, so changes made in
 * the settings screen show up. Server calls run off the main thread through doAsync, and local
 * state and views change on the UI thread only after a "success" reply. The Activity is registered
 * on EventBus between onCreate and onDestroy.
 */
package ak.im.ui.activity

import app.selroza.DesktopListAdapter

import ak.im.NewManageOnlineDeviceActivity
import ak.im.sdk.manager.AccountManager
import ak.im.sdk.manager.PrivateInfoManager
import ak.im.sdk.manager.UserManager
import ak.im.ui.activity.settings.MessageNoticeSettingActivity
import ak.im.ui.view.PopupBackgroundDrawable
import ak.im.utils.EventBusHelper
import ak.im.utils.Log

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.LinearLayoutManager

import com.asim.protobuf.Akeychat

import event.MainThreadEvent

import kotlinx.android.synthetic.main.activity_destop_list.*
import kotlinx.android.synthetic.main.desktop_bottom_dialog.view.*


import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.dip
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import ak.im.R
import extensions.visible
import extensions.gone

class DeskTopListActivity : SlideBaseActivity() {

    /**
     * This stays null until refreshList finds at least one session, and each refresh replaces it
     * with a new adapter.
     */
    var deskTopListAdapter: DesktopListAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_destop_list)
        EventBusHelper.register(this)
        back.setOnClickListener { finish() }
        list.layoutManager = LinearLayoutManager(this)
        refreshList()
        ring_hint_icon.setOnClickListener { showPrivacyPopupWindow() }
        ring_icon.setOnClickListener { updateClosePushWhenDeskTopActive() }
        manage_other.setOnClickListener { toManager() }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.unregister(this)
    }

    override fun onResume() {
        super.onResume()
        updateNotifyViews()
    }

    private fun updateNotifyViews() {
        // The mute controls appear only when normal messages are switched on and the system allows
        // notifications. Otherwise a row that opens the message notice settings takes their place.
        if (AccountManager.getInstance().isNormalMessageSwitch && iBaseActivity.isAllowSendNotification()) {
            ring_icon.visible()
            ring_hint.visible()
            updateRingIcon()
            system_notify_layout.gone()
        } else {
            ring_icon.gone()
            ring_hint.gone()
            ring_hint_icon.gone()
            system_notify_layout.visible()
            system_notify_layout.setOnClickListener {
                startActivity(Intent(this, MessageNoticeSettingActivity::class.java))
            }
        }
    }

    /**
     * The adapter is rebuilt from the current desktopStatusInfos, so this method can be called
     * again after a kick to drop the removed session. With no sessions a placeholder is shown,
     * plus the manage link if managing other devices is enabled.
     */
    fun refreshList() {
        if (AccountManager.getInstance().desktopStatusInfos.size > 0) {
            list.visible()
            deskTopListAdapter =
                DesktopListAdapter(this, AccountManager.getInstance().desktopStatusInfos)
            list.adapter = deskTopListAdapter
            default_show.gone()
            manage_other.gone()
        } else {
            list.gone()
            default_show.visible()
            if (AccountManager.getInstance().manageOtherDevicesEnabled) {
                manage_other.visible()
            } else {
                manage_other.gone()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: MainThreadEvent) {

    }

    /**
     * Builds a bottom sheet for one desktop session. Signing out calls kickDeskTop on a background
     * thread, and the dialog is dismissed on the UI thread either way. The list refreshes only
     * when the kick succeeds.
     */
    fun showDealDialog(resource: Akeychat.DesktopStatusInfo) {
        val dialog = Dialog(this)
        val v = layoutInflater.inflate(R.layout.desktop_bottom_dialog, null)
        v.login_out.setOnClickListener {
            doAsync {
                if (AccountManager.getInstance().kickDeskTop(resource)) {
                    uiThread {
                        dialog.dismiss()
                        refreshList()
                    }
                } else {
                    uiThread {
                        dialog.dismiss()
                    }
                }
            }
        }
        v.cancel.setOnClickListener { dialog.dismiss() }
        dialog.setContentView(v)
        // The dialog can be closed only by its buttons, so a stray tap cannot hide it while a kick
        // is in flight.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        // The window is adjusted after show so it sits at the bottom at full width over a
        // transparent background.
        val window = dialog.window
        val lp = window?.attributes
        lp?.gravity = Gravity.BOTTOM
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    fun showPrivacyPopupWindow() {
        val textView = TextView(this)
        textView.text = getString(R.string.desktop_hint_5)
        val lp = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        lp.gravity = Gravity.CENTER
        textView.layoutParams = lp
        textView.setPadding(10, 5, 10, 30)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f)
        textView.setTextColor(Color.WHITE)
        textView.background = PopupBackgroundDrawable()
        val popupWindow = PopupWindow(textView, dip(175), ViewGroup.LayoutParams.WRAP_CONTENT)
        popupWindow.isTouchable = true
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Measuring with zero specs (UNSPECIFIED) gives the text's natural height before the popup
        // is shown.
        textView.measure(0, 0)
        val textViewHeight = textView.measuredHeight
        // The popup is 175dp wide, and shifting it left by half of that centres it under the
        // icon's left edge. With an icon 20px high and text 60px high, offsetY is -3*20-60 = -120,
        // which lifts the popup above the icon.
        val offsetX = dip(175) / 2
        val offsetY = (-3) * ring_hint_icon.measuredHeight - textViewHeight
        // Being outside-touchable and focusable lets a tap elsewhere or the back key close the
        // popup.
        popupWindow.isOutsideTouchable = true
        popupWindow.isFocusable = true
        popupWindow.showAsDropDown(ring_hint_icon, -offsetX, offsetY)
    }

    /**
     * Both branches send the same property name to the server. The branch decides only the local
     * value stored on success: true if muting was off, false if it was on. Each tap therefore
     * flips the setting, and a reply other than "success" leaves the local state and icon
     * unchanged.
     */
    private fun updateClosePushWhenDeskTopActive() {
        if (!AccountManager.getInstance()
                .isClosePushWhenDesktopActive
        ) {
            doAsync {
                val result =
                    UserManager.getInstance().setMyPropertiesToServer("close_push_when_desktop_active")
                Log.i("DeskTopListActivity", "updateClosePushWhenDeskTopActive result is $result")
                uiThread {
                    if ("success" == result) {
                        PrivateInfoManager.instance.updateClosePushWhenDeskTopActive(true)
                        updateRingIcon()
                    }
                }
            }
        } else {
            doAsync {
                val result =
                    UserManager.getInstance().setMyPropertiesToServer("close_push_when_desktop_active")
                Log.i("DeskTopListActivity", "updateClosePushWhenDeskTopActive result is $result")
                uiThread {
                    if ("success" == result) {
                        PrivateInfoManager.instance.updateClosePushWhenDeskTopActive(false)
                        updateRingIcon()
                    }
                }
            }
        }
    }

    /**
     * The icon, the hint text and the visibility of the info icon all follow the stored mute flag.
     * The info icon, which opens the privacy popup, is shown only while muting is on.
     */
    private fun updateRingIcon() {
        if (AccountManager.getInstance().isClosePushWhenDesktopActive) {
            ring_icon.setImageDrawable(
                AppCompatResources.getDrawable(
                    this,
                    R.drawable.desktop_ring_no
                )
            )
            ring_hint.text = getString(R.string.desktop_hint_1)
            ring_hint_icon.visible()
        } else {
            ring_icon.setImageDrawable(
                AppCompatResources.getDrawable(
                    this,
                    R.drawable.desktop_ring
                )
            )
            ring_hint.text = getString(R.string.desktop_hint_2)
            ring_hint_icon.gone()
        }
    }

    /**
     * This opens the online device management screen. It is reached from the manage link shown
     * when the list is empty.
     */
    fun toManager() {
        startActivity(
            Intent(
                this,
                NewManageOnlineDeviceActivity::class.java
            )
        )
    }

    companion object {

    }
}
