/*
 * Lets the view be dragged vertically by shifting its translationY while it still acts as a
 * button. DOWN records the pointer and the current offset. MOVE marks a drag once the pointer has
 * moved more than 10 dp, then moves the view by the distance since DOWN. UP after a drag cancels
 * the press in the base class, so no click fires.
 */
package ak.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The floating secure-mode button of the main screen; it can be dragged up and down along the
 * screen edge, and a tap without a drag is a click.
 */
public class FloatActionButton extends View {
    private float downRawY;
    private float startY;
    private boolean dragged;

    public FloatActionButton(Context context) {
        super(context);
    }

    public FloatActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawY = event.getRawY();
                startY = getTranslationY();
                dragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getRawY() - downRawY;
                if (Math.abs(dy) > 10 * getResources().getDisplayMetrics().density) dragged = true;
                // The offset is relative to the start, e.g. startY 100 and dy -40 put the view at
                // 60; once set, dragged stays true until the next DOWN.
                if (dragged) setTranslationY(startY + dy);
                return true;
            case MotionEvent.ACTION_UP:
                if (dragged) {
                    // A copy turned into ACTION_CANCEL clears the pressed state without performing
                    // a click, and is recycled after use.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }
}
