package presenter;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import callback.ActivityCallback;

/** A form switch with no view of its own: when shown, it selects its login category on the host. */
public class LoginFormFragment extends Fragment {
    private static final String CATEGORY = "login_category";

    static LoginFormFragment newInstance(int category) {
        LoginFormFragment fragment = new LoginFormFragment();
        Bundle args = new Bundle();
        args.putInt(CATEGORY, category);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ActivityCallback && getArguments() != null) {
            ((ActivityCallback) context).selectLoginCategory(getArguments().getInt(CATEGORY));
        }
    }
}
