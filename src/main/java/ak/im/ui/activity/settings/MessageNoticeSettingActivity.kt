/*
 * Backs the message notification settings screen, binding the SIP message, normal message and
 * voice notice switches to AccountManager flags and greying part of the screen while both message
 * switches are off. onCreate runs initData once to set each switch's starting state and then
 * attach its listeners. onResume refreshes the normal message switch so that a permission change
 * made outside the screen, for example in the settings opened from the dialog, is picked up. While
 * the app may not post notifications, the normal switch is held off, and a click on it opens a
 * dialog instead of changing the flag.
 */
package ak.im.ui.activity.settings

import ak.application.AKApplication
import ak.im.module.AppAction
import ak.im.sdk.manager.AccountManager
import ak.im.sdk.manager.UserManager
import ak.im.task.VoiceNoticeTask
import ak.im.ui.activity.SwipeBackActivity
import ak.im.uitls.AKCAppConfiguration
import ak.im.utils.AkeyChatUtils
import ak.push.AKPushManager
import ak.view.AKSwitchBtn
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import j0.SettingsNavigator
import ak.im.R

class MessageNoticeSettingActivity : SwipeBackActivity() {
    private fun initData() {
        findViewById<TextView>(R.id.tv_title_back).setOnClickListener(this::onBackClicked)
        val accountInstance = AccountManager.getInstance()
        // The whole notification section, and the SIP switch wiring inside it, depends on this
        // configuration check; when it is false the section is hidden and no SIP listener is
        // attached.
        if (AKCAppConfiguration.canNotificationSetting()) {
            findViewById<LinearLayout>(R.id.notification_setting).visibility = View.VISIBLE
            findViewById<AKSwitchBtn>(R.id.switch_sip_message).apply {
                // The starting state is set before the listener is attached, so loading the stored
                // value does not run onSipMessageChecked.
                setCheckedImmediately(accountInstance.isSipMessageSwitch)
            }
            refreshNormalMessageButton()
            // This must come after both switches hold their starting state, because
            // refreshGreyView reads both of them.
            refreshGreyView()
            findViewById<AKSwitchBtn>(R.id.switch_sip_message).setOnCheckedChangeListener { buttonView, isChecked ->
                onSipMessageChecked(
                    accountInstance,
                    buttonView,
                    isChecked
                )
            }
        } else {
            findViewById<LinearLayout>(R.id.notification_setting).visibility = View.GONE
        }

        findViewById<AKSwitchBtn>(R.id.message_notice_voice_btn).apply {
            // As with the SIP switch, the stored value is applied before the listener is attached.
            setCheckedImmediately(AccountManager.getInstance().privacyMessageNoticeVoiceSwitch)
        }
        findViewById<AKSwitchBtn>(R.id.message_notice_voice_btn).setOnCheckedChangeListener { buttonView, isChecked ->
            onVoiceNoticeChecked(
                buttonView,
                isChecked
            )
        }

        findViewById<View>(R.id.grey_view1).setOnClickListener(this::onGreyView1Clicked)
        findViewById<View>(R.id.grey_view2).setOnClickListener(this::onGreyView2Clicked)

        findViewById<TextView>(R.id.set_push_view).setOnClickListener {
            onSetPushClicked(accountInstance, it)
        }
    }

    private fun onBackClicked(v: View) {
        finish()
    }

    private fun onSipMessageChecked(
        accountInstance: AccountManager,
        buttonView: CompoundButton,
        isChecked: Boolean
    ) {
        // The flag is stored first; the overlay refresh, push registration and action log follow.
        accountInstance.isSipMessageSwitch = isChecked
        refreshGreyView()
        AKPushManager.getInstance().maybeRegisterPushToServer()
        AkeyChatUtils.logNormalAppAction(
            false,
            "",
            AppAction.APP_ACTION_46,
            isChecked.toString(),
            0L
        )
    }

    private fun onVoiceNoticeChecked(buttonView: CompoundButton, isChecked: Boolean) {
        // Unlike the message switches, no AccountManager flag is written here; the task gets the
        // own jid, "open" or "close", and the switch view itself.
        VoiceNoticeTask(
            UserManager.getInstance().getUserMe().jid,
            if (isChecked) "open" else "close",
            findViewById(R.id.message_notice_voice_btn)
        )
            .execute()
        AkeyChatUtils.logNormalAppAction(
            false,
            "",
            AppAction.APP_ACTION_43,
            isChecked.toString(),
            0L
        )
    }

    private fun onSetPushClicked(accountInstance: AccountManager, view: View) {
        // The view is disabled only while the web page for getNotifyCheck is launched, and it is
        // re-enabled right after the call returns.
        view.isEnabled = false
        accountInstance.isHadGotoNotifyWeb = true
        AkeyChatUtils.startWebActivity(AKCAppConfiguration.getNotifyCheck(), this)
        view.isEnabled = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Android requires window features to be requested before content is added, so this
        // precedes super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.message_notice_settings)
        // initData looks up views, so it must run after setContentView.
        initData()
    }

    private fun onNormalMessageChecked(buttonView: CompoundButton, isChecked: Boolean) {
        AccountManager.getInstance().isNormalMessageSwitch = isChecked
        refreshGreyView()
        AKPushManager.getInstance().maybeRegisterPushToServer()
        AkeyChatUtils.logNormalAppAction(
            false,
            "",
            AppAction.APP_ACTION_45,
            isChecked.toString(),
            0L
        )
    }

    private fun onNormalMessageClickedWhenDisallowed(v: View) {
        // The switch is snapped back to off without raising an event, so that it stays off while
        // the user is asked to enable notifications.
        findViewById<AKSwitchBtn>(R.id.switch_normal_message).setCheckedImmediatelyNoEvent(false)
        iBaseActivity.showAlertDialog(
            getString(R.string.alert_hint_open_notification, AKApplication.getAppName()),
            getString(R.string.okay),
            getString(R.string.cancel),
            { onOpenNotificationConfirmed(it) },
            { onOpenNotificationCancelled(it) })
    }

    override fun onResume() {
        super.onResume()
        refreshNormalMessageButton()
        if (AKCAppConfiguration.canNotificationSetting()) {
            refreshGreyView()
        }
    }

    private fun onOpenNotificationConfirmed(v: View) {
        iBaseActivity.dismissAlertDialog()
        // Confirming closes the dialog first and then hands off to SettingsNavigator with an empty
        // callback.
        SettingsNavigator.toSet(
            6,
            0, this, { }
        )
    }

    private fun onOpenNotificationCancelled(v: View) {
        iBaseActivity.dismissAlertDialog()
    }

    private fun onNormalMessageSwitchClicked(v: View) {
    }

    fun refreshNormalMessageButton() {
        // When notifications are disallowed, the checked listener is removed so a toggle cannot
        // write the flag, and the click goes to the dialog. When they are allowed, the stored flag
        // is shown and the no-op click handler replaces any dialog handler left over from an
        // earlier disallowed pass.
        if (!iBaseActivity.isAllowSendNotification()) {
            findViewById<AKSwitchBtn>(R.id.switch_normal_message).setCheckedImmediatelyNoEvent(
                false
            )
            findViewById<AKSwitchBtn>(R.id.switch_normal_message).setOnCheckedChangeListener(null)
            findViewById<AKSwitchBtn>(R.id.switch_normal_message).setOnClickListener(this::onNormalMessageClickedWhenDisallowed)
        } else {
            findViewById<AKSwitchBtn>(R.id.switch_normal_message).setCheckedImmediately(
                AccountManager.getInstance().isNormalMessageSwitch
            )
            findViewById<AKSwitchBtn>(R.id.switch_normal_message).setOnClickListener(this::onNormalMessageSwitchClicked)
            findViewById<AKSwitchBtn>(R.id.switch_normal_message).setOnCheckedChangeListener { buttonView, isChecked ->
                onNormalMessageChecked(
                    buttonView,
                    isChecked
                )
            }
        }

    }

    // Clicks on the grey overlays are consumed and do nothing.
    private fun onGreyView1Clicked(v: View) {

    }

    private fun onGreyView2Clicked(v: View) {
    }

    // The grey overlays are shown only while both message switches are off.
    fun refreshGreyView() {
        // This reads the switches' displayed state, not the AccountManager flags, so a normal
        // switch that is forced off for missing permission counts as off even when its flag is
        // true.
        val visibility =
            if (findViewById<AKSwitchBtn>(R.id.switch_sip_message).isChecked || findViewById<AKSwitchBtn>(
                    R.id.switch_normal_message
                ).isChecked
            ) View.GONE else View.VISIBLE
        findViewById<View>(R.id.grey_view1).visibility = visibility
        findViewById<View>(R.id.grey_view2).visibility = visibility
    }
}
