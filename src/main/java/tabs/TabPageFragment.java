/*
 * Builds each tab's view in code: a white ScrollView holding one centred TextView, whose text
 * comes from the subclass's titleRes(). pageText is protected so subclasses can recolour or
 * retitle it. It and scrollView stay null until onCreateView runs, which is why scrollToHead and
 * the subclass handlers check for null.
 */
package tabs;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/** A main-screen tab page: a scrolling page that shows its title. */
public abstract class TabPageFragment extends Fragment {
    private ScrollView scrollView;
    protected TextView pageText;

    protected abstract int titleRes();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        scrollView = new ScrollView(inflater.getContext());
        pageText = new TextView(inflater.getContext());
        pageText.setGravity(Gravity.CENTER_HORIZONTAL);
        pageText.setPadding(32, 48, 32, 48);
        pageText.setTextSize(16);
        // setText(int) reads titleRes() as a string resource id, so subclasses must return an
        // R.string value.
        pageText.setText(titleRes());
        scrollView.addView(pageText);
        scrollView.setBackgroundColor(Color.WHITE);
        return scrollView;
    }

    /** Back to the top of the page. */
    public void scrollToHead() {
        if (scrollView != null) scrollView.smoothScrollTo(0, 0);
    }
}
