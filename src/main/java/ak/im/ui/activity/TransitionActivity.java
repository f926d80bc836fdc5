package ak.im.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import ak.im.R;

/**
 * The blank page the launcher puts up on the first start: it opens the enterprise chooser, and the
 * application closes it ({@code AKApplication.removeAndCloseTransitionActivity}) once an
 * enterprise is chosen.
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
        if (savedInstanceState == null) {
            Intent intent = new Intent(this, NewChooseEnterpriseActivity.class);
            intent.putExtra("purpose", "scan_server");
            intent.putExtra("must_search", "must_search");
            intent.putExtra("enter_choose_enterprise_from_transition", true);
            startActivity(intent);
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }
}
