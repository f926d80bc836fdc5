package ak.im.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import ak.im.utils.Log;

/**
 * Base of the main screen's tabs (sessions, "me").
 */
public class BaseFragment extends Fragment {
    private static final String TAG = "BaseFragment";

    protected Context context;

    /** The tab of this package named {@code simpleName}, e.g. "SessionFragment". */
    public static BaseFragment newInstance(String simpleName) {
        String name = BaseFragment.class.getPackage().getName() + "." + simpleName;
        try {
            return (BaseFragment) Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("no tab fragment " + name, e);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    public void showToast(String msg) {
        Context c = getContext();
        if (c == null || msg == null || msg.isEmpty()) return;
        Toast.makeText(c.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /** Hands the intent to the app's receivers (same broadcast the session actions use). */
    public void dispatchIntent(Intent intent) {
        Context c = getContext();
        if (c == null) {
            Log.w(TAG, "not attached, intent dropped:" + intent.getAction());
            return;
        }
        intent.setPackage(c.getPackageName());
        c.sendBroadcast(intent);
    }
}
