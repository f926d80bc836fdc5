/*
 * Rewrites the edited text as half-width characters via StringUtils.toSemiangle after each change.
 */
package ak.im.ui.activity

import ak.im.utils.StringUtils
import android.text.Editable
import android.text.TextWatcher

/** Keeps the launcher's server name in half-width characters (full-width input is converted). */
class ServerNameTextWatcher : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        if (s == null) return
        val text = s.toString()
        val half = StringUtils.toSemiangle(text)
        // The text is replaced only when the conversion changed it. That check is what ends the
        // repeat when replace fires this callback again.
        if (half != text) s.replace(0, s.length, half)
    }
}
