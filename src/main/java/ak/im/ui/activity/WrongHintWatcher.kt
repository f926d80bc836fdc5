/*
 * Only afterTextChanged acts. It sets GONE for null or empty text and VISIBLE otherwise, so the
 * hint takes no space while empty. The other two callbacks exist because TextWatcher requires
 * them, and they do nothing.
 */
package ak.im.ui.activity

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView

/** Shows the feedback-code dialog's error line only while it has text. */
class WrongHintWatcher(private val wrongHint: TextView) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        wrongHint.visibility = if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}
