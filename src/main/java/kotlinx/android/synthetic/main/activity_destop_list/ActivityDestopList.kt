// Stands in for the view accessors that the retired kotlin-android-extensions compiler
// plugin generated for layout activity_destop_list.xml (import kotlinx.android.synthetic.main.activity_destop_list.*):
// each property finds its view by id on an Activity showing that layout.
package kotlinx.android.synthetic.main.activity_destop_list

import ak.im.R
import android.app.Activity
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

val Activity.back: TextView get() = findViewById<TextView>(R.id.back)!!
val Activity.default_show: TextView get() = findViewById<TextView>(R.id.default_show)!!
val Activity.list: RecyclerView get() = findViewById<RecyclerView>(R.id.list)!!
val Activity.manage_other: TextView get() = findViewById<TextView>(R.id.manage_other)!!
val Activity.ring_hint: TextView get() = findViewById<TextView>(R.id.ring_hint)!!
val Activity.ring_hint_icon: ImageView get() = findViewById<ImageView>(R.id.ring_hint_icon)!!
val Activity.ring_icon: ImageView get() = findViewById<ImageView>(R.id.ring_icon)!!
val Activity.system_notify_layout: TextView get() = findViewById<TextView>(R.id.system_notify_layout)!!
