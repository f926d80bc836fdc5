/*
 * The wallet tab page, titled with the my_fortune string.
 */
package tabs;

import ak.im.R;

/** The wallet tab. */
public class FortuneFragment extends TabPageFragment {
    @Override
    protected int titleRes() {
        return R.string.my_fortune;
    }
}
