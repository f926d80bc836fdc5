/*
 * Wraps a platform Dialog around one inflated layout and keeps references to its text fields,
 * content frame and buttons. The text setters hide a field when it gets null or empty text. The
 * button setters reveal the button and the bar that holds it. setView replaces the whole body, so
 * from then on the kept views are no longer on screen. The window is made transparent and sized
 * only in show, after dialog.show(), so the chosen width applies only to the next show.
 */
package ak.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import ak.im.R;

/**
 * The app's dialog: title, tip, message, an optional custom view and up to two buttons
 * ({@code R.layout.akey_dialog}). Buttons run their listener only; the caller dismisses.
 * The setters used in chains return the dialog.
 */
public class AKeyDialog {
    private final Context context;
    private final Dialog dialog;
    private final View root;
    private final TextView titleView;
    private final TextView tipView;
    private final TextView messageView;
    private final FrameLayout contentView;
    private final View buttonBar;
    private final TextView positiveButton;
    private final TextView negativeButton;
    /**
     * -1 means unset. In show, any value at or below zero gives four fifths of the screen width.
     */
    private int widthDp = -1;

    public AKeyDialog(Context context) {
        this.context = context;
        dialog = new Dialog(context);
        // This must come before setContentView, because the platform rejects window features
        // requested after the content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        root = LayoutInflater.from(context).inflate(R.layout.akey_dialog, null);
        titleView = root.findViewById(R.id.akey_dialog_title);
        tipView = root.findViewById(R.id.akey_dialog_tip);
        messageView = root.findViewById(R.id.akey_dialog_message);
        contentView = root.findViewById(R.id.akey_dialog_content);
        buttonBar = root.findViewById(R.id.akey_dialog_buttons);
        positiveButton = root.findViewById(R.id.akey_dialog_positive);
        negativeButton = root.findViewById(R.id.akey_dialog_negative);
        dialog.setContentView(root);
    }

    public void setTitle(CharSequence title) {
        showText(titleView, title);
    }

    public void setMessage(CharSequence message) {
        showText(messageView, message);
    }

    public void setTip(CharSequence tip) {
        showText(tipView, tip);
    }

    public void setPositiveButton(String text, View.OnClickListener listener) {
        setButton(positiveButton, text, listener);
    }

    public void setNegativeButton(String text, View.OnClickListener listener) {
        setButton(negativeButton, text, listener);
    }

    /** A custom view under the texts, above the buttons. */
    public void setContentView(View view) {
        contentView.removeAllViews();
        // addView throws for a view that still has a parent, so the view is first taken from its
        // old parent.
        detach(view);
        contentView.addView(view);
        contentView.setVisibility(View.VISIBLE);
    }

    /** A custom view that replaces the whole dialog body (no title, texts or buttons). */
    public AKeyDialog setView(View view) {
        detach(view);
        dialog.setContentView(view);
        return this;
    }

    /** Width of the dialog in dp. */
    public AKeyDialog setViewWidth(int widthDp) {
        this.widthDp = widthDp;
        return this;
    }

    public AKeyDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dialog.setOnDismissListener(listener);
    }

    /** Only the dialog's own buttons close it: neither Back nor a touch outside does. */
    public void setBack() {
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }

    public void show() {
        dialog.show();
        Window window = dialog.getWindow();
        // With no window the sizing is skipped and the dialog keeps its default look.
        if (window == null) return;
        // Color 0 is fully transparent and replaces the window's default background.
        window.setBackgroundDrawable(new ColorDrawable(0));
        int screen = context.getResources().getDisplayMetrics().widthPixels;
        // For example, 300 dp at density 3 gives 900.5, which is truncated to 900 px. When unset,
        // a 1080 px screen gives 864 px. The min below caps either result at the screen width.
        int width = widthDp > 0
                ? (int) (widthDp * context.getResources().getDisplayMetrics().density + 0.5f)
                : screen * 4 / 5;
        window.setLayout(Math.min(width, screen), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    public void dismiss() {
        if (dialog.isShowing()) dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    private static void showText(TextView view, CharSequence text) {
        view.setText(text);
        // Both null and empty text hide the field with GONE, so it takes no space in the layout.
        view.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
    }

    private void setButton(TextView button, String text, View.OnClickListener listener) {
        button.setText(text);
        button.setOnClickListener(listener);
        // Showing one button also shows the whole bar. A button that was never set keeps the
        // visibility the layout gives it.
        button.setVisibility(View.VISIBLE);
        buttonBar.setVisibility(View.VISIBLE);
    }

    private static void detach(View view) {
        // Only a ViewGroup parent can remove a child. Any other parent is left as it is.
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
    }
}
