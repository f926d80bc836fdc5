package ak.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/** Root of the launcher's guide pages; while it consumes touches, nothing below it gets them. */
public class AkeyRelativeRootLayout extends RelativeLayout {
    private boolean consumeTouch;

    public AkeyRelativeRootLayout(Context context) {
        super(context);
    }

    public AkeyRelativeRootLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void consumeTouchEvent(boolean consume) {
        consumeTouch = consume;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return consumeTouch || super.onTouchEvent(event);
    }
}
