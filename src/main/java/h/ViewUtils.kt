/*
 * Visibility setters that do nothing when the view is null, plus a dp-to-pixel conversion that
 * uses the context's display density.
 */
package h

import android.content.Context
import android.util.TypedValue
import android.view.View

/** Visibility shortcuts that accept a missing view, and dp → px. */
object ViewUtils {
    @JvmStatic
    fun visible(view: View?) {
        view?.visibility = View.VISIBLE
    }

    @JvmStatic
    fun gone(view: View?) {
        view?.visibility = View.GONE
    }

    @JvmStatic
    fun invisible(view: View?) {
        view?.visibility = View.INVISIBLE
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: 1.3 dp at density 2.0 is 2.6, plus
     * 0.5 is 3.1, which gives 3.
     */
    @JvmStatic
    fun dp2px(dp: Float, context: Context): Int =
        (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics) + 0.5f).toInt()
}
