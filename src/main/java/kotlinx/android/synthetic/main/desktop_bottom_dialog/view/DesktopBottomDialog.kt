// Stands in for the view accessors that the retired kotlin-android-extensions compiler
// plugin generated for layout desktop_bottom_dialog.xml (import kotlinx.android.synthetic.main.desktop_bottom_dialog.view.*):
// each property finds its view by id on a View inflated from that layout.
package kotlinx.android.synthetic.main.desktop_bottom_dialog.view

import ak.im.R
import android.view.View
import android.widget.TextView

val View.cancel: TextView get() = findViewById<TextView>(R.id.cancel)!!
val View.login_out: TextView get() = findViewById<TextView>(R.id.login_out)!!
