package ak.im.modules.dlp

import ak.im.R
import ak.im.module.User
import ak.im.ui.activity.CustomSelectableActivity
import ak.im.ui.activity.SwipeBackActivity
import ak.im.utils.EventBusHelper
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import event.DlpInfoEvent

/**
 * 文件权限设置: who may open the files being sent (config mode), or who may open a received file
 * (view mode). Confirming posts DlpInfoEvent, on which DlpSendDialog sends the files.
 */
class DLPSettingActivity : SwipeBackActivity(), DlpLimitView {
    companion object {
        /** Request code of the member picker (DlpLimitPresenterImpl reads its result). */
        private const val REQUEST_SELECT_USER = 16

        @JvmStatic
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, DLPSettingActivity::class.java))
        }
    }

    private lateinit var presenter: DlpLimitPresenter
    /** The chosen members by user name, in the order chosen. */
    private val selectedUsers = LinkedHashMap<String, User>()
    private lateinit var modeView: TextView
    private lateinit var usersView: TextView
    private lateinit var addView: TextView
    private lateinit var confirmView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val padding = (16 * resources.displayMetrics.density).toInt()
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(padding, padding, padding, padding)
        fun row(text: String?, onClick: ((View) -> Unit)?): TextView {
            val view = TextView(this)
            view.setPadding(0, padding / 2, 0, padding / 2)
            if (text != null) view.text = text
            if (onClick != null) view.setOnClickListener(onClick)
            root.addView(view)
            return view
        }
        row(getString(R.string.dlp_setting_title)) { finish() }
        modeView = row(null) {
            saveShownUsers()
            CustomSelectableActivity.start(this, SelectablePresenterImpl.PAGE_DLP_ACCESS_MODE)
        }
        usersView = row(null, null)
        addView = row(getString(R.string.dlp_add_member)) {
            presenter.startSelectUser(iBaseActivity, ArrayList(selectedUsers.keys))
        }
        confirmView = row(getString(R.string.confirm)) { confirm() }
        setContentView(root)
    }

    /**
     * The presenter reads the current setting when created, so it is made anew each time the page
     * shows (the access-mode page may have changed the setting).
     */
    override fun onResume() {
        super.onResume()
        presenter = DlpLimitPresenterImpl.newInstance(this)
        selectedUsers.clear()
        showUsers()
        presenter.prepareData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_SELECT_USER && resultCode == Activity.RESULT_OK) {
            presenter.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun refreshSelectedUser(users: MutableList<User>) {
        users.forEach { selectedUsers[it.name] = it }
        showUsers()
        saveShownUsers()
    }

    override fun handleShowModeFullAccess() = showMode(R.string.dlp_access_all, false)

    override fun handleShowModeLimitUser() = showMode(R.string.dlp_access_limit, false)

    override fun handleConfigModeFullAccess() = showMode(R.string.dlp_access_all, true)

    override fun handleConfigModeLimitUser() = showMode(R.string.dlp_access_limit, true)

    private fun showMode(textRes: Int, editable: Boolean) {
        modeView.text = "${getString(R.string.dlp_access_mode)}: ${getString(textRes)}"
        modeView.isEnabled = editable
        addView.visibility = if (editable) View.VISIBLE else View.GONE
        confirmView.visibility = if (editable) View.VISIBLE else View.GONE
    }

    private fun showUsers() {
        usersView.text = selectedUsers.values.joinToString("、") { it.nickName ?: it.name }
        usersView.visibility = if (selectedUsers.isEmpty()) View.GONE else View.VISIBLE
    }

    /** Keeps the stored setting equal to the members shown (config mode only). */
    private fun saveShownUsers() {
        presenter.saveData(ArrayList(selectedUsers.keys))
    }

    private fun confirm() {
        saveShownUsers()
        val info = DLPManger.transformDLPNullValue2Default(DLPManger.instance.mDLPConfigExtraInfo?.dlpInfo)
        EventBusHelper.sendEvent(DlpInfoEvent(info))
        finish()
    }
}
