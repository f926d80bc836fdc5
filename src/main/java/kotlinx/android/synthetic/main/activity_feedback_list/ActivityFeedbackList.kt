// Stands in for the view accessors that the retired kotlin-android-extensions compiler
// plugin generated for layout activity_feedback_list.xml (import kotlinx.android.synthetic.main.activity_feedback_list.*):
// each property finds its view by id on an Activity showing that layout.
package kotlinx.android.synthetic.main.activity_feedback_list

import ak.im.R
import android.app.Activity
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.baoyz.widget.PullRefreshLayout

val Activity.ai_button: TextView get() = findViewById<TextView>(R.id.ai_button)!!
val Activity.ai_img: ImageView get() = findViewById<ImageView>(R.id.ai_img)!!
val Activity.back: TextView get() = findViewById<TextView>(R.id.back)!!
val Activity.beepSearch: EditText get() = findViewById<EditText>(R.id.beepSearch)!!
val Activity.list: RecyclerView get() = findViewById<RecyclerView>(R.id.list)!!
val Activity.mPullRefreshLayout: PullRefreshLayout get() = findViewById<PullRefreshLayout>(R.id.mPullRefreshLayout)!!
val Activity.title_view: TextView get() = findViewById<TextView>(R.id.title_view)!!
