/*
 * Keeps its own list of label strings, replaced wholesale by addData. Each row is a horizontal
 * layout: the label text takes the remaining width, and a delete mark shows only when the adapter
 * was built editable. Two listeners set from outside receive the clicks, and they tell rows apart
 * by tags set at bind time.
 */
package app.selroza

import ak.im.module.LabelInfoBean
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * The user's labels. A tap on a label gives a LabelInfoBean tag; in editing mode each row has a
 * delete mark whose tag is the label's index.
 */
class LabelAdapter(private val context: Context, private val editable: Boolean) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The adapter owns this list and copies the caller's items into it, so later changes to the
     * caller's list are not shown.
     */
    private val labels = ArrayList<String>()
    private var itemClick: View.OnClickListener? = null
    private var deleteClick: View.OnClickListener? = null

    /** Shows these labels (in place of the ones shown before). */
    fun addData(data: List<String>) {
        // Clearing first makes addData a replace, not an append.
        labels.clear()
        labels.addAll(data)
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: View.OnClickListener) {
        itemClick = listener
    }

    fun setOnDeleteClickListener(listener: View.OnClickListener) {
        deleteClick = listener
    }

    override fun getItemCount(): Int = labels.size

    private class Holder(row: LinearLayout, val label: TextView, val delete: TextView) : RecyclerView.ViewHolder(row)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        /**
         * Zero width with weight 1 makes the label fill whatever space the delete mark leaves.
         */
        val label = rowText(context).apply { layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f) }
        val delete = rowText(context).apply {
            text = "\u00d7"
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        row.addView(label)
        row.addView(delete)
        return Holder(row, label, delete)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val h = holder as Holder
        h.label.text = labels[position]
        // Pairs the text with its position, so the item listener gets both from one tag.
        h.label.tag = LabelInfoBean(labels[position], position)
        h.label.setOnClickListener(itemClick)
        // editable is fixed at construction, so switching modes needs a new adapter.
        h.delete.visibility = if (editable) View.VISIBLE else View.GONE
        // The index refers to the current list, so after an addData it points into the new labels.
        h.delete.tag = position
        h.delete.setOnClickListener(deleteClick)
    }
}
