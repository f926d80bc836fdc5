// Stands in for EasyPopup's BasePopup (com.github.zyyoona7:EasyPopup, renamed in the app, JitPack
// only): builds a PopupWindow from a layout, shows it, and dims the activity behind it while shown.
package popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;

/**
 * Builds a PopupWindow from layoutId and the protected settings in createWindow, which must run
 * before showAtLocation. Showing records the anchor and, with backgroundDimEnable and an Activity
 * context, adds a dimColor overlay at dimValue opacity to the window's root view; onDismiss clears
 * that overlay, then calls onDismissListener. onRealWHAlready runs once, when the content first
 * lays out at a size other than zero by zero.
 */
public abstract class AkPopupWindow implements PopupWindow.OnDismissListener {
    protected final Context context;
    protected int layoutId;
    protected int width = ViewGroup.LayoutParams.WRAP_CONTENT;
    protected int height = ViewGroup.LayoutParams.WRAP_CONTENT;
    protected boolean outsideTouchable = true;
    protected boolean focusAndOutsideEnable = true;
    protected boolean backgroundDimEnable;
    protected int dimColor = Color.BLACK;
    protected float dimValue = 0.7f;
    protected PopupWindow.OnDismissListener onDismissListener;

    private PopupWindow popupWindow;
    private View contentView;
    private View anchor;
    private ViewGroup dimmedRoot;

    protected AkPopupWindow(Context context) {
        this.context = context;
    }

    /** Creates the window from the settings made so far. */
    protected void createWindow() {
        contentView = LayoutInflater.from(context).inflate(layoutId, null);
        popupWindow = new PopupWindow(contentView, width, height);
        popupWindow.setFocusable(true);
        if (focusAndOutsideEnable) {
            popupWindow.setOutsideTouchable(outsideTouchable);
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } else {
            popupWindow.setOutsideTouchable(false);
            popupWindow.setBackgroundDrawable(null);
        }
        popupWindow.setOnDismissListener(this);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (contentView.getWidth() == 0 && contentView.getHeight() == 0) {
                    return;
                }
                contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                onRealWHAlready(contentView.getWidth(), contentView.getHeight(),
                        anchor == null ? 0 : anchor.getWidth(), anchor == null ? 0 : anchor.getHeight());
            }
        });
    }

    /** The content has been laid out: its size and the anchor's. */
    protected abstract void onRealWHAlready(int popWidth, int popHeight, int anchorWidth, int anchorHeight);

    public View getContentView() {
        return contentView;
    }

    public void showAtLocation(View parent, int gravity, int x, int y) {
        if (popupWindow == null) {
            throw new IllegalStateException("apply() the popup before showing it");
        }
        anchor = parent;
        if (backgroundDimEnable && context instanceof Activity) {
            dimmedRoot = (ViewGroup) ((Activity) context).getWindow().getDecorView().getRootView();
            ColorDrawable dim = new ColorDrawable(dimColor);
            dim.setBounds(0, 0, dimmedRoot.getWidth(), dimmedRoot.getHeight());
            dim.setAlpha((int) (255 * dimValue));
            dimmedRoot.getOverlay().add(dim);
        }
        popupWindow.showAtLocation(parent, gravity, x, y);
    }

    public void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    @Override
    public void onDismiss() {
        if (dimmedRoot != null) {
            dimmedRoot.getOverlay().clear();
            dimmedRoot = null;
        }
        if (onDismissListener != null) {
            onDismissListener.onDismiss();
        }
    }
}
