// Stands in for the view accessors that the retired kotlin-android-extensions compiler
// plugin generated for layout activity_custom_radio.xml (import kotlinx.android.synthetic.main.activity_custom_radio.*):
// each property finds its view by id on an Activity showing that layout.
package kotlinx.android.synthetic.main.activity_custom_radio

import ak.im.R
import android.app.Activity
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

val Activity.mRVRadio: RecyclerView get() = findViewById<RecyclerView>(R.id.mRVRadio)!!
val Activity.tv_title_back: TextView get() = findViewById<TextView>(R.id.tv_title_back)!!
