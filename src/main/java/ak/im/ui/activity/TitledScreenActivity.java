package ak.im.ui.activity;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import ak.im.R;

/**
 * A swipe-back page with a title bar (back + title) over a scrolling body
 * ({@code R.layout.activity_titled_screen}); the plain pages of the app build on it.
 */
public abstract class TitledScreenActivity extends SwipeBackActivity {

    /** The page title. */
    protected abstract int titleRes();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_titled_screen);
        ((TextView) findViewById(R.id.screen_title)).setText(titleRes());
        findViewById(R.id.screen_back).setOnClickListener(v -> finish());
    }

    protected void setBody(CharSequence text) {
        ((TextView) findViewById(R.id.screen_body)).setText(text);
    }

    /** The column under the title, for pages that add rows below the body text. */
    protected LinearLayout getContentLayout() {
        return findViewById(R.id.screen_content);
    }
}
