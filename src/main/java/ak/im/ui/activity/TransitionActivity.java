package ak.im.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import ak.im.R;

/**
 * The blank page the launcher puts up while it hands over to the next screen; the application
 * closes it ({@code AKApplication.removeAndCloseTransitionActivity}) once that screen is up.
 */
public class TransitionActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView name = new TextView(this);
        name.setGravity(Gravity.CENTER);
        name.setBackgroundColor(Color.WHITE);
        name.setTextSize(22);
        name.setText(R.string.app_name);
        setContentView(name);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }
}
