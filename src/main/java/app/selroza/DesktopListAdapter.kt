/*
 * Shows each signed-in desktop as one text row with its name and online state. Tapping a row hands
 * that desktop's info to the activity's showDealDialog.
 */
package app.selroza

import ak.im.ui.activity.DeskTopListActivity
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.asim.protobuf.Akeychat

/** The desktop clients signed in to the account; a tap offers to sign one out. */
class DesktopListAdapter(
    private val activity: DeskTopListActivity,
    private val desktops: List<Akeychat.DesktopStatusInfo>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int = desktops.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = TextHolder(rowText(activity))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val info = desktops[position]
        // A desktop counts as online only when the status number is 0; any other value shows
        // offline.
        val online = info.deviceStatus.number == 0
        (holder as TextHolder).text.text = "${info.devicename}  ·  ${if (online) "online" else "offline"}"
        // The listener is set on every bind, so a recycled row acts on its new item.
        holder.text.setOnClickListener { activity.showDealDialog(info) }
    }
}
