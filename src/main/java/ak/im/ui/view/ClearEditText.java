/*
 * Adds a tappable clear button to an EditText as its right compound drawable. init loads and sizes
 * the drawable and watches for text changes. Text changes, focus changes and
 * setClearDrawableVisible all call refreshClearButton, which shows the drawable only while
 * clearing is allowed, the box is focused and it holds text. onTouchEvent treats a release over
 * that drawable as a clear.
 */
package ak.im.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import android.widget.EditText;
import androidx.core.content.ContextCompat;

/**
 * An input box with a clear button at its end, shown while it has focus and text.
 */
public class ClearEditText extends EditText {
    private Drawable clearDrawable;
    private boolean clearAllowed = true;

    public ClearEditText(Context context) {
        super(context);
        init();
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The bounds must be set here because setCompoundDrawables uses the drawable's own bounds;
        // the size is 1.2 times the text size, e.g. 40 px text gives a 48 px square.
        clearDrawable = ContextCompat.getDrawable(getContext(), android.R.drawable.ic_menu_close_clear_cancel);
        if (clearDrawable != null) {
            int size = (int) (getTextSize() * 1.2f);
            clearDrawable.setBounds(0, 0, size, size);
        }
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                refreshClearButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Sets the starting state; a box that is not focused yet shows no button.
        refreshClearButton();
    }

    /** Allows or hides the clear button (it still shows only while there is text). */
    public void setClearDrawableVisible(boolean visible) {
        clearAllowed = visible;
        refreshClearButton();
    }

    /** The edit box itself (the launcher reaches it this way). */
    public EditText getEditText() {
        return this;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, android.graphics.Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        refreshClearButton();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Index 2 is the right drawable, which is set only while the button is shown, so a null
        // here sends every touch to normal editing.
        Drawable end = getCompoundDrawables()[2];
        // Only the release is consumed. With width 600, right padding 20 and a 48 px drawable, an
        // up at x >= 532 clears the text. Clearing fires onTextChanged, which hides the button
        // again.
        if (end != null && event.getAction() == MotionEvent.ACTION_UP
                && event.getX() >= getWidth() - getPaddingRight() - end.getBounds().width()) {
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }

    private void refreshClearButton() {
        Drawable[] d = getCompoundDrawables();
        Editable text = getText();
        boolean show = clearAllowed && isFocused() && text != null && text.length() > 0;
        // The other three compound drawables are passed back unchanged, so only the right slot
        // changes.
        setCompoundDrawables(d[0], d[1], show ? clearDrawable : null, d[3]);
    }
}
