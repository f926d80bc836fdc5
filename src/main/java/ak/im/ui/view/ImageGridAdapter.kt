/*
 * Builds the cells of the picker grid and keeps the ticked paths. refreshData swaps the shown
 * folder and leaves the selection as it is. getView turns each item into a path through pathOf and
 * draws a downsampled thumbnail, using a video's thumbnail file when videoMap has a non-empty one.
 * It ticks the box when that path is in selectedImagePathList, and a tap on the cell runs toggle,
 * which edits that list.
 */
package ak.im.ui.view

import ak.im.ui.activity.ImageGridViewActivity
import ak.im.utils.EventBusHelper
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.LayoutRes
import java.io.File

/**
 * Cells of the image/video picker. Items are file names inside [dir], or full paths when [dir]
 * is null. A tap ticks or unticks a cell (at most [limit]; with [limit] 0 one, a new pick taking
 * its place); every change posts
 * [SelectedChangedEvent].
 */
class ImageGridAdapter @JvmOverloads constructor(
    private val context: Context,
    private var items: List<String>,
    @LayoutRes private val cellLayout: Int,
    private var dir: String?,
    private var isAll: Boolean,
    private val limit: Int,
    private var videoMap: HashMap<String, ImageGridViewActivity.VideoInfo>? = null
) : BaseAdapter() {

    /** Posted when the ticked set changes. */
    class SelectedChangedEvent

    /**
     * Holds paths in the form pathOf builds them, and getView compares against that form, so
     * callers that read or seed this list must use it too.
     */
    val selectedImagePathList = ArrayList<String>()

    fun refreshData(dir: String?, items: List<String>, isAll: Boolean, videoMap: HashMap<String, ImageGridViewActivity.VideoInfo>) {
        this.dir = dir
        this.items = items
        this.isAll = isAll
        this.videoMap = videoMap
        notifyDataSetChanged()
    }

    /**
     * Replaces the ticks without redrawing or posting SelectedChangedEvent, so visible cells keep
     * their old boxes until the next getView.
     */
    fun setSelectedImage(selected: ArrayList<String>) {
        selectedImagePathList.clear()
        selectedImagePathList.addAll(selected)
    }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): String = pathOf(position)

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled cell already holds the inflated layout at index 0 and the check box at index
        // 1, and a new cell gets both here. The box is not clickable, so taps reach the cell's
        // listener.
        val cell = convertView as? FrameLayout ?: FrameLayout(context).also {
            it.addView(LayoutInflater.from(context).inflate(cellLayout, it, false))
            val check = CheckBox(context)
            check.isClickable = false
            it.addView(check, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
        }
        val path = pathOf(position)
        // The root of cellLayout must be an ImageView, or this cast throws.
        val image = cell.getChildAt(0) as ImageView
        val shown = videoMap?.get(path)?.thumbPath?.takeIf { it.isNotEmpty() } ?: path
        image.setImageBitmap(thumbnail(shown))
        val check = cell.getChildAt(1) as CheckBox
        check.isChecked = selectedImagePathList.contains(path)
        cell.setOnClickListener { toggle(path, check) }
        return cell
    }

    private fun toggle(path: String, check: CheckBox) {
        // remove returns true only when the path was ticked, so a second tap unticks it.
        if (selectedImagePathList.remove(path)) {
            check.isChecked = false
        } else if (selectedImagePathList.size < limit) {
            selectedImagePathList.add(path)
            check.isChecked = true
        } else if (limit <= 0) {
            // no pick beside the one (a new emoticon): the new pick takes the old one's place
            selectedImagePathList.clear()
            selectedImagePathList.add(path)
            // The tapped box is not set directly; redrawing every cell unticks the replaced pick
            // and ticks this one.
            notifyDataSetChanged()
        } else {
            // The selection is full, so nothing changes and no event is posted.
            return
        }
        EventBusHelper.sendEvent(SelectedChangedEvent())
    }

    private fun pathOf(position: Int): String {
        val item = items[position]
        // With dir "/pics", item "a.jpg" and isAll false, this gives "/pics/a.jpg"; with isAll
        // set, the item is used as it is.
        return if (dir == null || isAll) item else dir + File.separator + item
    }

    private fun thumbnail(path: String): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        var sample = 1
        // Doubles the sample while the decoded width stays at least 200 px. A width of 1000 gives
        // sample 4 (250 px), because 8 would give 125.
        while (bounds.outWidth / (sample * 2) >= THUMB_PX) sample *= 2
        return BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    private companion object {
        const val THUMB_PX = 200
    }
}
