// Stands in for the view accessors that the retired kotlin-android-extensions compiler
// plugin generated for layout activity_akey_launcher.xml (import kotlinx.android.synthetic.main.activity_akey_launcher.*):
// each property finds its view by id on an Activity showing that layout.
package kotlinx.android.synthetic.main.activity_akey_launcher

import ak.im.R
import ak.im.ui.view.ClearEditText
import android.app.Activity
import android.widget.ImageView
import android.widget.TextView

val Activity.accountInput: ClearEditText get() = findViewById<ClearEditText>(R.id.accountInput)!!
val Activity.app_name: TextView get() = findViewById<TextView>(R.id.app_name)!!
val Activity.back: ImageView get() = findViewById<ImageView>(R.id.back)!!
val Activity.displayHideSwitch: ImageView get() = findViewById<ImageView>(R.id.displayHideSwitch)!!
val Activity.errorStateHint: TextView get() = findViewById<TextView>(R.id.errorStateHint)!!
val Activity.server_name_txt: TextView get() = findViewById<TextView>(R.id.server_name_txt)!!
