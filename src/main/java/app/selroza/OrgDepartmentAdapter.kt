package app.selroza

import ak.im.modules.display_name.OrgDepartmentManger
import ak.im.sdk.manager.UserManager
import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * The current user's organisation path, one level per row (the top first); a row's tag is its
 * whole text. In preview each row is one line, cut short when too long.
 */
class OrgDepartmentAdapter(private val context: Context, private val preview: Boolean) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val rows: List<String> =
        OrgDepartmentManger.getDetailOrgNameWithGroupDuty(UserManager.getInstance().userMe)
            ?.split("/")?.filter { it.isNotEmpty() } ?: emptyList()
    private var listener: View.OnClickListener? = null

    fun setOnViewClickListener(listener: View.OnClickListener) {
        this.listener = listener
    }

    override fun getItemCount(): Int = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = TextHolder(rowText(context))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val text = (holder as TextHolder).text
        text.text = rows[position]
        text.tag = rows[position]
        if (preview) {
            text.maxLines = 1
            text.ellipsize = TextUtils.TruncateAt.END
        }
        text.setOnClickListener(listener)
    }
}
