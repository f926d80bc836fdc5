// Stands in for the view accessors that the retired kotlin-android-extensions compiler
// plugin generated for layout activity_sign_detail.xml (import kotlinx.android.synthetic.main.activity_sign_detail.*):
// each property finds its view by id on an Activity showing that layout.
package kotlinx.android.synthetic.main.activity_sign_detail

import ak.im.R
import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.haibin.calendarview.CalendarView

/**
 * Each property here runs findViewById on every read, with no caching, so reading one in a loop
 * repeats the view-tree search; the !! throws NullPointerException when the activity's current
 * layout has no view with that id.
 */
val Activity.calendarView: CalendarView get() = findViewById<CalendarView>(R.id.calendarView)!!
val Activity.calendar_last_month: TextView get() = findViewById<TextView>(R.id.calendar_last_month)!!
val Activity.calendar_next_month: TextView get() = findViewById<TextView>(R.id.calendar_next_month)!!
val Activity.calendar_time_text: TextView get() = findViewById<TextView>(R.id.calendar_time_text)!!
val Activity.head_user_calendar: ImageView get() = findViewById<ImageView>(R.id.head_user_calendar)!!
/**
 * Typed as plain View, so only View members are reachable without a cast.
 */
val Activity.one: View get() = findViewById<View>(R.id.one)!!
val Activity.rank: TextView get() = findViewById<TextView>(R.id.rank)!!
/**
 * Listeners set through this accessor attach to the view found at that moment, so they must be set
 * after setContentView.
 */
val Activity.signBtn: Button get() = findViewById<Button>(R.id.signBtn)!!
val Activity.sign_continu: TextView get() = findViewById<TextView>(R.id.sign_continu)!!
val Activity.sign_cumulative: TextView get() = findViewById<TextView>(R.id.sign_cumulative)!!
val Activity.sign_current: TextView get() = findViewById<TextView>(R.id.sign_current)!!
val Activity.sign_time: TextView get() = findViewById<TextView>(R.id.sign_time)!!
/**
 * The name tv_title_back also exists in other layout packages here; importing two of them with *
 * makes it ambiguous.
 */
val Activity.tv_title_back: TextView get() = findViewById<TextView>(R.id.tv_title_back)!!
val Activity.user_name: TextView get() = findViewById<TextView>(R.id.user_name)!!
val Activity.user_number: TextView get() = findViewById<TextView>(R.id.user_number)!!
