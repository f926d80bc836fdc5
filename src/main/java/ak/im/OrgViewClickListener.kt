package ak.im

import android.view.View
import android.widget.Toast

/** A tap on an organisation or department line shows the whole line (rows may be cut short). */
class OrgViewClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        val text = v.tag as? String ?: return
        Toast.makeText(v.context, text, Toast.LENGTH_SHORT).show()
    }
}
