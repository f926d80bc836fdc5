/*
 * Shows the diagnostic text passed in the intent as the body of a titled screen, made selectable
 * and scrollable; with no extra, the body is empty instead of null.
 */
package ak.im;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import ak.im.ui.activity.TitledScreenActivity;

/** Shows the diagnostic text in extra "text" (from the feedback and server-chooser debug entries). */
public class DebugActivity extends TitledScreenActivity {
    @Override
    protected int titleRes() {
        return R.string.ui_title_debug;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String text = getIntent().getStringExtra("text");
        setBody(text == null ? "" : text);
        TextView body = findViewById(R.id.screen_body);
        // Selection lets the text be copied out, and the movement method scrolls a body that is
        // longer than its view.
        body.setTextIsSelectable(true);
        body.setMovementMethod(ScrollingMovementMethod.getInstance());
    }
}
