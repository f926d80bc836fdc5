package ak.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/** A side menu (its first child) shown over the content and hidden again by {@link #toggle()}. */
public class SlidingMenu extends FrameLayout {
    private boolean slidingEnabled = true;

    public SlidingMenu(Context context) {
        super(context);
    }

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void toggle() {
        toggle(true);
    }

    public void toggle(boolean animate) {
        if (getChildCount() == 0) return;
        View menu = getChildAt(0);
        boolean show = menu.getVisibility() != VISIBLE;
        if (show && !slidingEnabled) return;
        if (animate) {
            menu.setTranslationX(show ? -menu.getWidth() : 0);
            menu.setVisibility(VISIBLE);
            menu.animate().translationX(show ? 0 : -menu.getWidth())
                    .withEndAction(() -> menu.setVisibility(show ? VISIBLE : GONE)).start();
        } else {
            menu.setTranslationX(0);
            menu.setVisibility(show ? VISIBLE : GONE);
        }
    }

    public boolean isMenuShowing() {
        return getChildCount() > 0 && getChildAt(0).getVisibility() == VISIBLE;
    }

    /** When off, the menu can no longer be opened. */
    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }
}
