/*
 * A TextWatcher that, after each edit, removes every non-digit from the text and, only if
 * something was removed, writes the cleaned text back into the EditText it was built with, with
 * the cursor at the end.
 */
package l;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/** Keeps a phone number field to digits: anything else typed or pasted is removed. */
public class DlpLimitView implements TextWatcher {
    private final EditText input;

    public DlpLimitView(EditText input) {
        this.input = input;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String digits = s.toString().replaceAll("[^0-9]", "");
        if (!digits.contentEquals(s)) {
            // When this watcher is attached to input, setText runs it again, but that pass finds
            // only digits and changes nothing, so it does not loop.
            input.setText(digits);
            input.setSelection(digits.length());
        }
    }
}
