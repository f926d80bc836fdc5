package app.selroza

import android.content.Context
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** A plain list row (one text line, padded), for the simple lists of this package. */
internal fun rowText(context: Context): TextView = TextView(context).apply {
    val pad = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14f, context.resources.displayMetrics).toInt()
    setPadding(pad, pad, pad, pad)
    textSize = 16f
    layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
}

internal class TextHolder(val text: TextView) : RecyclerView.ViewHolder(text)
