package ak.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;

import android.widget.EditText;

/** The chat input box. */
public class ChatTextInputET extends EditText {

    public ChatTextInputET(Context context) {
        super(context);
    }

    public ChatTextInputET(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatTextInputET(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Lets go of the input: the keyboard closes and the box loses focus (a panel takes over). */
    public void switchOff() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(getWindowToken(), 0);
        clearFocus();
    }
}
