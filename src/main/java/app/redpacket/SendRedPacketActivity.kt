/*
 * Builds its form in code in onCreate, then hands every wallet call to the presenter. The pay
 * button asks for a check, showPayDialog gets the result, and confirming sends a map of the form's
 * values. The presenter is created after all views exist, and the theme request is started last.
 * The theme id starts empty and is filled from the first theme the wallet returns. The progress
 * dialog shown on confirm is closed again through handleDialog.
 */
package app.redpacket

import ak.im.R
import ak.im.ui.activity.IBaseActivityImpl
import ak.im.ui.activity.TitledScreenActivity
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Toast

/**
 * Sends a red packet into a chat (extras "aim_user": the chat's JID, "message.prop.chattype",
 * "aim_group": a group's simple name): amount, shares, wishes and split; paying checks the packet
 * with the wallet (a refusal shows its description), asks to confirm the payment, then sends it
 * through [RedPacketPresenterImpl].
 */
class SendRedPacketActivity : TitledScreenActivity(), RedPacketView {
    private lateinit var presenter: RedPacketPresenter
    private lateinit var amount: EditText
    private lateinit var num: EditText
    private lateinit var wishes: EditText
    private lateinit var equal: CheckBox
    /**
     * Stays "" until refreshRedPackagesTheme runs. A send made before the themes arrive, or when
     * the wallet offers none, passes an empty theme.
     */
    private var themeId = ""

    /**
     * Satisfies RedPacketView's iBaseActivity by forwarding both reads and writes to the base
     * class's property.
     */
    override var iBaseActivity: IBaseActivityImpl
        get() = super.iBaseActivity
        set(value) {
            super.iBaseActivity = value
        }

    override fun titleRes(): Int = R.string.ui_title_send_red_packet

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        amount = field(R.id.red_packet_amount, R.string.red_packet_amount_hint,
                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        num = field(R.id.red_packet_num, R.string.red_packet_num_hint, InputType.TYPE_CLASS_NUMBER)
        // The number of shares defaults to 1.
        num.setText("1")
        wishes = field(R.id.red_packet_title, R.string.red_packet_title_hint, InputType.TYPE_CLASS_TEXT)
        equal = CheckBox(this)
        equal.id = R.id.red_packet_equal_check
        equal.setText(R.string.red_packet_equal)
        contentLayout.addView(equal)
        val pay = Button(this)
        pay.id = R.id.red_packet_pay_btn
        pay.setText(R.string.red_packet_pay)
        // Values are only trimmed here, not validated. The wallet's verdict comes back through
        // showPayDialog.
        pay.setOnClickListener { presenter.checkRedPocket(amount.text.toString().trim(), num.text.toString().trim()) }
        contentLayout.addView(pay)
        // Assigned within onCreate, so the presenter exists before a user can tap pay.
        presenter = RedPacketPresenterImpl(this)
        presenter.getPocketTheme()
    }

    private fun field(id: Int, hint: Int, type: Int): EditText {
        val edit = EditText(this)
        edit.id = id
        edit.setHint(hint)
        edit.inputType = type
        contentLayout.addView(edit)
        return edit
    }

    override fun handleDialog(result: Boolean) {
        iBaseActivity.dismissPGDialog()
    }

    override fun getSessionType(): String? = intent.getStringExtra("message.prop.chattype")

    /**
     * Without "aim_group", the name is the JID's local part: "alice@host" gives "alice". A missing
     * "aim_user" gives "".
     */
    override fun getName(): String =
            intent.getStringExtra("aim_group") ?: getWith().substringBefore('@')

    override fun getWith(): String = intent.getStringExtra("aim_user") ?: ""

    override fun closePage() {
        finish()
    }

    override fun showPayDialog(response: CheckRedPocketResponse) {
        // A nonzero return code means the wallet refused. Its description is shown and no payment
        // dialog opens.
        if (response.returnCode != 0) {
            Toast.makeText(this, response.description, Toast.LENGTH_LONG).show()
            return
        }
        // The total is captured when the dialog opens, so the amount sent matches the one shown.
        // Shares, split and wishes are read only when OK is tapped.
        val total = amount.text.toString().trim()
        iBaseActivity.showAlertDialog(getString(R.string.red_packet_pay_x, total), getString(R.string.ok),
                getString(R.string.cancel), {
            iBaseActivity.showPGDialog(R.string.please_wait)
            // A checked box sends "ave" (equal shares), otherwise "random". Empty wishes are
            // replaced by the hint text.
            presenter.send(hashMapOf("total" to total, "num" to num.text.toString().trim(),
                    "type" to if (equal.isChecked) "ave" else "random", "theme" to themeId,
                    "title" to wishes.text.toString().trim().ifEmpty { getString(R.string.red_packet_title_hint) }))
        }, { iBaseActivity.dismissAlertDialog() })
    }

    override fun refreshRedPackagesTheme(response: ThemeListResponse) {
        // Only the first theme's id is used. An empty theme list leaves "".
        themeId = response.data.firstOrNull()?.id?.toString() ?: ""
    }
}
