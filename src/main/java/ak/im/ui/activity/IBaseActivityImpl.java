/*
 * Gives one activity a single helper for its common screen work: resource and screen-size lookups,
 * a reused progress dialog, one alert dialog at a time, toasts, soft-keyboard tracking, runtime
 * permissions, secure-mode switching, and status-bar and font-scale settings. The progress dialog
 * and RxPermissions are created on first use and then kept in fields. Every alert button goes
 * through closingFirst, so the current alert closes before the button's listener runs. The
 * keyboard tracker and the security listeners attach their cleanup to the activity's ON_DESTROY
 * through onDestroyed, which works only when the activity is a LifecycleOwner.
 */
package ak.im.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.asim.protobuf.Akeychat;
import com.tbruyelle.rxpermissions2.RxPermissions;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

import ak.im.R;
import ak.im.sdk.manager.AKeyManager;
import ak.im.utils.Log;
import ak.view.AKeyDialog;
import callback.SecModeCallback;
import events.SecurityModeChangedEvent;
import io.reactivex.Observable;
import listener.SoftKeyboardListener;

/**
 * The {@link ActivityBaseApi} of one activity. Built in the activity's constructor, so every view
 * and dialog is made on first use, when the activity has its window.
 */
public class IBaseActivityImpl implements ActivityBaseApi {
    private static final String TAG = "IBaseActivityImpl";

    /**
     * The activity every call acts on; getContext hands back this same object.
     */
    private final Activity activity;
    /**
     * One progress dialog, reused by every showPGDialog call and created on the first one.
     */
    private ProgressDialog pgDialog;
    /**
     * The alert shown last; newAlertDialog replaces it and dismissAlertDialog acts only on it.
     */
    private AKeyDialog alertDialog;
    private RxPermissions rxPermissions;
    /**
     * Listeners told of each SecurityModeChangedEvent; while the list is empty, this object is not
     * yet registered with EventBus.
     */
    private final List<SecurityChangedListener> securityListeners = new ArrayList<>();

    public IBaseActivityImpl(Activity activity) {
        this.activity = activity;
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public Context getContext() {
        return activity;
    }

    @Override
    public Window getWindow() {
        return activity.getWindow();
    }

    @Override
    public String getString(int resId) {
        return activity.getString(resId);
    }

    @Override
    public int getScreenWidth() {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    public int getScreenHeight() {
        return activity.getResources().getDisplayMetrics().heightPixels;
    }

    public RxPermissions getRxPermissions() {
        if (rxPermissions == null) {
            // The activity must be a FragmentActivity, or this cast throws ClassCastException.
            rxPermissions = new RxPermissions((FragmentActivity) activity);
        }
        return rxPermissions;
    }

    @Override
    public void showPGDialog(String msg) {
        // The short overloads pass no title and a dialog that cannot be cancelled.
        showPGDialog(null, msg, false);
    }

    @Override
    public void showPGDialog(int resId) {
        showPGDialog(null, activity.getString(resId), false);
    }

    @Override
    public void showPGDialog(String title, String msg) {
        showPGDialog(title, msg, false);
    }

    @Override
    public void showPGDialog(String title, String msg, boolean cancelable) {
        // A finishing activity gets no dialog; the call only logs a warning.
        if (activity.isFinishing()) {
            Log.w(TAG, "activity is finishing, no progress dialog");
            return;
        }
        if (pgDialog == null) {
            pgDialog = new ProgressDialog(activity);
            pgDialog.setIndeterminate(true);
        }
        // Title, message and cancel rule are set on every call, so a call while the dialog is
        // showing updates its text in place instead of opening a second one.
        pgDialog.setTitle(title);
        pgDialog.setMessage(msg);
        pgDialog.setCancelable(cancelable);
        // Touching outside never closes it; when cancelable is true, only the back key can cancel
        // it.
        pgDialog.setCanceledOnTouchOutside(false);
        if (!pgDialog.isShowing()) {
            pgDialog.show();
        }
    }

    @Override
    public void dismissPGDialog() {
        // Does nothing if no dialog was ever made or it is already hidden.
        if (pgDialog != null && pgDialog.isShowing()) {
            pgDialog.dismiss();
        }
    }

    @Override
    public void showToast(String msg) {
        // A null or empty message shows no toast.
        if (msg == null || msg.isEmpty()) return;
        Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showToast(int resId) {
        showToast(activity.getString(resId));
    }

    @Override
    public void showHintMsg(String msg) {
        if (msg == null || msg.isEmpty()) return;
        // Same checks as showToast, but the toast stays up for the long duration.
        Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public AKeyDialog showAlertDialog(String msg, View.OnClickListener listener) {
        // The one-button form uses the "ok" string and an alert that can be closed by touching
        // outside.
        return showAlertDialog(msg, activity.getString(R.string.ok), listener, true);
    }

    @Override
    public AKeyDialog showAlertDialog(String msg, String btnText, View.OnClickListener listener, boolean cancelable) {
        AKeyDialog dialog = newAlertDialog(cancelable);
        dialog.setMessage(msg);
        // The wrapped listener closes the alert first; with a null listener the button only closes
        // it.
        dialog.setPositiveButton(btnText, closingFirst(listener));
        dialog.show();
        return dialog;
    }

    @Override
    public AKeyDialog showAlertDialog(String msg, String posText, String negText,
                                      View.OnClickListener onPosClick, View.OnClickListener onNegClick) {
        return showAlertDialog(msg, posText, negText, onPosClick, onNegClick, true);
    }

    @Override
    public AKeyDialog showAlertDialog(String msg, String posText, String negText,
                                      View.OnClickListener onPosClick, View.OnClickListener onNegClick, boolean cancelable) {
        AKeyDialog dialog = newAlertDialog(cancelable);
        dialog.setMessage(msg);
        dialog.setPositiveButton(posText, closingFirst(onPosClick));
        dialog.setNegativeButton(negText, closingFirst(onNegClick));
        dialog.show();
        return dialog;
    }

    @Override
    public void showTIPAlertDialog(String msg, View.OnClickListener listener) {
        // The tip form fills setTip instead of setMessage and always closes on an outside touch.
        AKeyDialog dialog = newAlertDialog(true);
        dialog.setTip(msg);
        dialog.setPositiveButton(activity.getString(R.string.ok), closingFirst(listener));
        // closingFirst(null) gives a cancel button that only closes the alert.
        dialog.setNegativeButton(activity.getString(R.string.cancel), closingFirst(null));
        dialog.show();
    }

    @Override
    public void dismissAlertDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    /** One alert at a time: a new one replaces the one on screen. */
    private AKeyDialog newAlertDialog(boolean cancelable) {
        // The old alert is dismissed before the field is overwritten; otherwise it would stay on
        // screen with no reference left to close it.
        dismissAlertDialog();
        alertDialog = new AKeyDialog(activity);
        alertDialog.setCanceledOnTouchOutside(cancelable);
        if (!cancelable) alertDialog.setBack();
        return alertDialog;
    }

    /** The alert closes before the button's own work, which may open the next dialog. */
    private View.OnClickListener closingFirst(View.OnClickListener listener) {
        return v -> {
            dismissAlertDialog();
            if (listener != null) listener.onClick(v);
        };
    }

    @Override
    public void closeInput() {
        // The focused view may be null; the one-argument form then falls back to the decor view.
        closeInput(activity.getCurrentFocus());
    }

    @Override
    public void closeInput(View view) {
        // With no view, the decor view still supplies the window token to hide the keyboard from.
        if (view == null) view = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** The keyboard counts as open while it hides more than a quarter of the window. */
    @Override
    public void registerSoftKeyboardListener(SoftKeyboardListener listener) {
        View root = activity.getWindow().getDecorView();
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            // The state last reported. It starts false, so the first layout reports only an
            // already open keyboard.
            private boolean open;

            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                root.getWindowVisibleDisplayFrame(visible);
                int height = root.getHeight();
                // height > 0 skips layouts that run before the view is measured. Example: height
                // 2000 and visible.bottom 1200 give 800 > 500, so the keyboard counts as open;
                // visible.bottom 1900 gives 100, so it counts as closed.
                boolean nowOpen = height > 0 && height - visible.bottom > height / 4;
                // Only a change of state reaches the listener; repeated layouts in the same state
                // are dropped.
                if (nowOpen == open) return;
                open = nowOpen;
                if (open) listener.softKeyboardOpen();
                else listener.softKeyboardClose();
            }
        };
        root.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        // The layout listener is removed when the activity is destroyed, but only if the activity
        // is a LifecycleOwner.
        onDestroyed(() -> root.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener));
    }

    @Override
    public long defaultClickEventResponseTime() {
        return 500L;
    }

    @Override
    public Observable<Boolean> requestPermission(String permission) {
        // Needs a FragmentActivity, through getRxPermissions; the Observable emits whether the
        // permission was granted.
        return getRxPermissions().request(permission);
    }

    @Override
    public boolean isAllowSendNotification() {
        return NotificationManagerCompat.from(activity).areNotificationsEnabled();
    }

    @Override
    public void registerSecurityChangedListener(SecurityChangedListener listener) {
        // The first listener registers this object with EventBus and adds one destroy hook that
        // clears the list and unregisters; later listeners are only added. A listener added twice
        // is called twice.
        if (securityListeners.isEmpty()) {
            EventBus.getDefault().register(this);
            onDestroyed(() -> {
                securityListeners.clear();
                EventBus.getDefault().unregister(this);
            });
        }
        securityListeners.add(listener);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SecurityModeChangedEvent event) {
        // The loop runs over a copy, so a listener that registers another during the call does not
        // disturb the iteration.
        for (SecurityChangedListener l : new ArrayList<>(securityListeners)) {
            l.onSecurityChanged();
        }
    }

    @Override
    public boolean useSecModeUI() {
        return AKeyManager.isSecurity();
    }

    /** Secure mode off when it is on, on when it is off; the result (3 = done) goes to callback. */
    @Override
    public void openOrCloseSecMode(SecModeCallback callback) {
        // The operation is chosen from the secure state at call time; verifySecurityCode receives
        // this helper, the passcode key and the callback.
        Akeychat.SecurityOperate op = AKeyManager.isSecurity()
                ? Akeychat.SecurityOperate.CloseSafeMode : Akeychat.SecurityOperate.OpenSafeMode;
        AKeyManager.getInstance().verifySecurityCode(this, "akey.passcode.secmode", "", op, callback);
    }

    @Override
    public void requestFullScreenAndLayoutStable(boolean stable) {
        Window window = activity.getWindow();
        // Layout always extends under the status bar; stable is optional, and the transparent bar
        // lets that content show through.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        if (stable) flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        window.getDecorView().setSystemUiVisibility(flags);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    @Override
    public void translucentStatusBar() {
        Window window = activity.getWindow();
        // The translucent flag is cleared, and the window is set to draw system-bar backgrounds,
        // which setStatusBarColor needs in order to take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    @Override
    public void useAKTextScale(float scale) {
        Resources res = activity.getResources();
        Configuration config = res.getConfiguration();
        // A scale of zero or less is ignored, and an equal scale skips the update. Example: 1.15
        // against a current 1.0 changes the font scale; 1.0 against 1.0 does nothing.
        if (scale > 0 && config.fontScale != scale) {
            config.fontScale = scale;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
    }

    private void onDestroyed(Runnable action) {
        // An activity that is not a LifecycleOwner gets no hook, so the action never runs.
        if (!(activity instanceof LifecycleOwner)) return;
        ((LifecycleOwner) activity).getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> {
            // The action runs on ON_DESTROY; the observer stays attached to that lifecycle.
            if (event == Lifecycle.Event.ON_DESTROY) action.run();
        });
    }
}
