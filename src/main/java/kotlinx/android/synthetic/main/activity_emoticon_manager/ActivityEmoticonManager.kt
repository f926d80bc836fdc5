// Stands in for the view accessors that the retired kotlin-android-extensions compiler
// plugin generated for layout activity_emoticon_manager.xml (import kotlinx.android.synthetic.main.activity_emoticon_manager.*):
// each property finds its view by id on an Activity showing that layout.
package kotlinx.android.synthetic.main.activity_emoticon_manager

import ak.im.R
import android.app.Activity
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView

val Activity.back: TextView get() = findViewById<TextView>(R.id.back)!!
val Activity.delete: TextView get() = findViewById<TextView>(R.id.delete)!!
val Activity.list: GridView get() = findViewById<GridView>(R.id.list)!!
val Activity.manager: TextView get() = findViewById<TextView>(R.id.manager)!!
val Activity.num: TextView get() = findViewById<TextView>(R.id.num)!!
val Activity.view: LinearLayout get() = findViewById<LinearLayout>(R.id.view)!!
