// Stands in for the view accessors that the retired kotlin-android-extensions compiler
// plugin generated for layout activity_new_choose_enterprise.xml (import kotlinx.android.synthetic.main.activity_new_choose_enterprise.*):
// each property finds its view by id on an Activity showing that layout.
package kotlinx.android.synthetic.main.activity_new_choose_enterprise

import ak.im.R
import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

val Activity.about_boxtalk: TextView get() = findViewById<TextView>(R.id.about_boxtalk)!!
val Activity.choose_enterprise_scan: ImageView get() = findViewById<ImageView>(R.id.choose_enterprise_scan)!!
val Activity.edit_enterprise_name: EditText get() = findViewById<EditText>(R.id.edit_enterprise_name)!!
val Activity.hintTV: TextView get() = findViewById<TextView>(R.id.hintTV)!!
val Activity.hint_view: TextView get() = findViewById<TextView>(R.id.hint_view)!!
val Activity.restoreBtn: TextView get() = findViewById<TextView>(R.id.restoreBtn)!!
val Activity.sure: Button get() = findViewById<Button>(R.id.sure)!!
val Activity.title_view: TextView get() = findViewById<TextView>(R.id.title_view)!!
val Activity.tv_title_back: TextView get() = findViewById<TextView>(R.id.tv_title_back)!!
