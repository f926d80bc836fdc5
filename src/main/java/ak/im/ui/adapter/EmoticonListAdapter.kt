/*
 * Fills a grid of square cells, each a quarter of the screen width, with emoticon images decoded
 * from files. An entry without an id shows the add placeholder instead. In editing mode each real
 * emoticon shows a check box, and checkedIds collects the ids of ticked ones. changeStatus flips
 * the mode and clears the ticks, and changeList swaps in a new list. Each cell is built once and
 * reused through the ViewHolder in its tag.
 */
package ak.im.ui.adapter

import ak.im.R
import ak.im.module.Emoticon
import ak.im.utils.FileUtil
import android.content.Context
import android.graphics.BitmapFactory
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView

/**
 * The emoticon manager's grid. Item 0 may be the "add" placeholder (no id). In editing mode each
 * emoticon shows a check box; the row's tag is its [ViewHolder].
 */
class EmoticonListAdapter(
    private var emoticons: ArrayList<Emoticon>,
    private val context: Context,
    private var editing: Boolean
) : BaseAdapter() {

    class ViewHolder(val image: ImageView, val check: CheckBox)

    /**
     * The set holds ids, not positions, so a tick stays with its emoticon after changeList if the
     * new list has the same id.
     */
    private val checkedIds = HashSet<Any?>()

    /** Switches between viewing and editing. */
    fun changeStatus() {
        editing = !editing
        checkedIds.clear()
        notifyDataSetChanged()
    }

    fun changeList(list: ArrayList<Emoticon>) {
        emoticons = list
        notifyDataSetChanged()
    }

    override fun getCount(): Int = emoticons.size

    override fun getItem(position: Int): Emoticon = emoticons[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val cell = convertView ?: FrameLayout(context).also {
            val size = context.resources.displayMetrics.widthPixels / 4
            it.layoutParams = AbsListView.LayoutParams(size, size)
            val image = ImageView(context)
            image.scaleType = ImageView.ScaleType.CENTER_INSIDE
            it.addView(image, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            val check = CheckBox(context)
            // The box is neither clickable nor focusable. Taps go to the grid item, and the box
            // changes only when code sets isChecked.
            check.isClickable = false
            check.isFocusable = false
            // The box's tag is the emoticon id, and a null tag skips the update.
            check.setOnCheckedChangeListener { v, isChecked ->
                v.tag?.let { if (isChecked) checkedIds.add(it) else checkedIds.remove(it) }
            }
            it.addView(check, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
            it.tag = ViewHolder(image, check)
        }
        val holder = cell.tag as ViewHolder
        val emoticon = emoticons[position]
        // The tag is cleared before isChecked is restored below, so a recycled box does not add or
        // remove the previous emoticon's id. The new id is tagged only afterwards.
        holder.check.tag = null
        if (emoticon.id.isNullOrEmpty()) {
            holder.image.setImageResource(R.drawable.emoticon_add)
            holder.check.visibility = View.GONE
        } else {
            // A sample size of 2 decodes at half the width and half the height, which is a quarter
            // of the pixels.
            val options = BitmapFactory.Options().apply { inSampleSize = 2 }
            holder.image.setImageBitmap(BitmapFactory.decodeFile(FileUtil.getEmoticonPath(emoticon.url), options))
            holder.check.visibility = if (editing) View.VISIBLE else View.GONE
            // Outside editing mode the box is always unchecked.
            holder.check.isChecked = editing && emoticon.id in checkedIds
            holder.check.tag = emoticon.id
        }
        return cell
    }
}
