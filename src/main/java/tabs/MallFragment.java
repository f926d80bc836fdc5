/*
 * The points-mall tab page, titled with the points_mall string.
 */
package tabs;

import ak.im.R;

/** The points-mall tab. */
public class MallFragment extends TabPageFragment {
    @Override
    protected int titleRes() {
        return R.string.points_mall;
    }
}
