/*
 * Shows each backup account as one row. A listener set through setListener receives taps and finds
 * the account through the row's index tag.
 */
package app.selroza

import ak.im.module.AccountInfo
import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/** The accounts found in backups (phone or name, and server); a row's tag is its index. */
class RestoreAccountAdapter(private val context: Context, private val accounts: ArrayList<AccountInfo>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var listener: View.OnClickListener? = null

    fun setListener(listener: View.OnClickListener) {
        this.listener = listener
    }

    override fun getItemCount(): Int = accounts.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = TextHolder(rowText(context))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val account = accounts[position]
        // Name fallback: a non-empty phone, else uName, else "".
        val name = account.phone?.takeIf { it.isNotEmpty() } ?: account.uName ?: ""
        (holder as TextHolder).text.text = if (account.serverId.isNullOrEmpty()) name else "$name  ·  ${account.serverId}"
        holder.text.tag = position
        holder.text.setOnClickListener(listener)
    }
}
