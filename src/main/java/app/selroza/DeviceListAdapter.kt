/*
 * Shows each device as its name, a time formatted by DateUtils.getMDHM and optional marks. One
 * listener, set from outside, receives all row clicks and finds the device through the row's index
 * tag.
 */
package app.selroza

import ak.im.module.DeviceBean
import ak.im.utils.DateUtils
import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/** The devices that signed in to the account; a row's tag is its index. */
class DeviceListAdapter(private val context: Context, private val devices: ArrayList<DeviceBean>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var listener: View.OnClickListener? = null

    fun setOnItemClickListener(listener: View.OnClickListener) {
        this.listener = listener
    }

    override fun getItemCount(): Int = devices.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = TextHolder(rowText(context))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val device = devices[position]
        // A master device that is online gets "  (main, online)". A device with neither mark gets
        // no suffix.
        val marks = listOfNotNull(if (device.isMaster) "main" else null, if (device.isOnline) "online" else null)
        (holder as TextHolder).text.text = "${device.devicename}  ·  ${DateUtils.getMDHM(device.time)}" +
                if (marks.isEmpty()) "" else "  (${marks.joinToString()})"
        // The tag is the position at bind time. Rows bound before setOnItemClickListener keep a
        // null listener until they are bound again.
        holder.text.tag = position
        holder.text.setOnClickListener(listener)
    }
}
