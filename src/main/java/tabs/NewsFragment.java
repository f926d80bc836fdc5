package tabs;

import ak.im.R;

/** The news tab (shown when the server supports news). */
public class NewsFragment extends TabPageFragment {
    @Override
    protected int titleRes() {
        return R.string.news;
    }
}
