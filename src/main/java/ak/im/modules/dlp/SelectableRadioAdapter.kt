/*
 * Binds a list of strings to CheckedTextView rows for BaseSelectableAdapterAbs, which holds the
 * items (dataList), the selection and the mode. Each row shows isSelected for its position, and a
 * tap calls toggleSelect.
 */
package ak.im.modules.dlp

import ak.im.ui.adapter.BaseSelectableAdapterAbs
import android.content.Context
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.CheckedTextView
import androidx.recyclerview.widget.RecyclerView

/**
 * One text row per item with the platform's radio or check mark; rows cannot be changed in show
 * mode.
 */
class SelectableRadioAdapter(private val context: Context, private val showMode: Boolean) :
    BaseSelectableAdapterAbs<String>() {

    private class ItemHolder(val textView: CheckedTextView) : RecyclerView.ViewHolder(textView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val textView = CheckedTextView(context)
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        textView.setPadding(padding, padding, padding, padding)
        textView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val mark = TypedValue()
        /**
         * The mark comes from the current theme; if the attribute does not resolve, the row gets
         * no mark drawable and shows only its checked state.
         */
        val attr = if (mSelectMode == SelectMode.SINGLE) android.R.attr.listChoiceIndicatorSingle
        else android.R.attr.listChoiceIndicatorMultiple
        if (context.theme.resolveAttribute(attr, mark, true)) textView.setCheckMarkDrawable(mark.resourceId)
        return ItemHolder(textView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val textView = (holder as ItemHolder).textView
        textView.text = dataList[position]
        textView.isChecked = isSelected(position)
        textView.isEnabled = !showMode
        textView.setOnClickListener {
            // adapterPosition is read at tap time, so the tap uses the row's current position
            // rather than the position it was bound at.
            if (!showMode) toggleSelect(holder.adapterPosition)
        }
    }
}
