// Stands in for EasyPopup's EasyPopup (com.github.zyyoona7:EasyPopup, renamed in the app, JitPack
// only): the chained settings of a popup built from a layout; apply() creates it.
package com.akpopup;

import android.content.Context;
import android.widget.PopupWindow;

import popup.AkPopupWindow;

public class AKPopup extends AkPopupWindow {
    /** Told once the popup's content has been laid out. */
    public interface OnRealWHAlreadyListener {
        void onRealWHAlready(AkPopupWindow popup, int popWidth, int popHeight, int anchorWidth, int anchorHeight);
    }

    private OnRealWHAlreadyListener onRealWHAlreadyListener;

    private AKPopup(Context context) {
        super(context);
    }

    public static AKPopup create(Context context) {
        return new AKPopup(context);
    }

    public AKPopup setContentView(int layoutId) {
        this.layoutId = layoutId;
        return this;
    }

    public AKPopup setSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public AKPopup setOutsideTouchable(boolean outsideTouchable) {
        this.outsideTouchable = outsideTouchable;
        return this;
    }

    public AKPopup setFocusAndOutsideEnable(boolean focusAndOutsideEnable) {
        this.focusAndOutsideEnable = focusAndOutsideEnable;
        return this;
    }

    public AKPopup setBackgroundDimEnable(boolean backgroundDimEnable) {
        this.backgroundDimEnable = backgroundDimEnable;
        return this;
    }

    public AKPopup setDimColor(int dimColor) {
        this.dimColor = dimColor;
        return this;
    }

    public AKPopup setDimValue(float dimValue) {
        this.dimValue = dimValue;
        return this;
    }

    public AKPopup setOnRealWHAlreadyListener(OnRealWHAlreadyListener listener) {
        this.onRealWHAlreadyListener = listener;
        return this;
    }

    public AKPopup setOnDismissListener(PopupWindow.OnDismissListener listener) {
        this.onDismissListener = listener;
        return this;
    }

    public AKPopup apply() {
        createWindow();
        return this;
    }

    @Override
    protected void onRealWHAlready(int popWidth, int popHeight, int anchorWidth, int anchorHeight) {
        if (onRealWHAlreadyListener != null) {
            onRealWHAlreadyListener.onRealWHAlready(this, popWidth, popHeight, anchorWidth, anchorHeight);
        }
    }
}
