/*
 * Keeps the data rows and the set of chosen positions for a RecyclerView adapter. Positions are
 * kept in a sorted set, so multiSelectedPosition comes back in ascending order and
 * singleSelectedPosition is the lowest chosen position. addData appends rows and redraws.
 * setSelected replaces the whole choice, and toggleSelect changes it for one tap and then notifies
 * the listener.
 */
package ak.im.ui.adapter

import androidx.recyclerview.widget.RecyclerView

/**
 * A list whose rows can be chosen: one row ([SelectMode.SINGLE]) or any number
 * ([SelectMode.MULTI]). Subclasses draw the rows and call [toggleSelect] on a tap.
 */
abstract class BaseSelectableAdapterAbs<T> : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    enum class SelectMode { SINGLE, MULTI }

    enum class Operation { SELECT, UNSELECT }

    interface OnItemMultiSelectListener {
        fun onSelected(operation: Operation, data: Int, selected: Boolean)
    }

    /**
     * Switching to SINGLE does not trim an existing multi selection. In that case
     * singleSelectedPosition reports the lowest chosen position.
     */
    var mSelectMode: SelectMode = SelectMode.SINGLE

    protected val dataList = ArrayList<T>()
    private val selectedPositions = sortedSetOf<Int>()
    private var listener: OnItemMultiSelectListener? = null

    fun addData(list: List<T>) {
        dataList.addAll(list)
        notifyDataSetChanged()
    }

    fun setSelected(positions: List<Int>) {
        selectedPositions.clear()
        // Out-of-range positions are dropped, and single mode keeps only the first valid one. For
        // example, [7, 2, 5] with 4 rows keeps just 2.
        val valid = positions.filter { it in dataList.indices }
        if (mSelectMode == SelectMode.SINGLE) valid.firstOrNull()?.let { selectedPositions.add(it) }
        else selectedPositions.addAll(valid)
        notifyDataSetChanged()
    }

    fun setOnItemMultiSelectListener(listener: OnItemMultiSelectListener) {
        this.listener = listener
    }

    val multiSelectedPosition: List<Int>
        get() = selectedPositions.toList()

    /** The chosen row, or -1. */
    val singleSelectedPosition: Int
        get() = selectedPositions.firstOrNull() ?: -1

    fun isSelected(position: Int): Boolean = selectedPositions.contains(position)

    /** Single mode: [position] becomes the one chosen row. Multi mode: its choice flips. */
    fun toggleSelect(position: Int) {
        if (position !in dataList.indices) return
        // select is false only for a row that is already chosen in multi mode. In single mode it
        // is always true.
        val select = !(mSelectMode == SelectMode.MULTI && selectedPositions.contains(position))
        if (mSelectMode == SelectMode.SINGLE) {
            // Tapping the already chosen row in single mode changes nothing and sends no callback.
            if (selectedPositions.contains(position)) return
            selectedPositions.clear()
        }
        if (select) selectedPositions.add(position) else selectedPositions.remove(position)
        notifyDataSetChanged()
        // The listener gets the position as data, after the redraw has been requested.
        listener?.onSelected(if (select) Operation.SELECT else Operation.UNSELECT, position, select)
    }

    override fun getItemCount(): Int = dataList.size
}
