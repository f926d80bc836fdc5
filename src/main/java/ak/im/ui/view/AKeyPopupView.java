package ak.im.ui.view;

import android.widget.ImageView;

import java.util.ArrayList;

/** Pages of the launcher's guide: one image each. */
public class AKeyPopupView extends PagerAdapter {
    public AKeyPopupView(ArrayList<ImageView> images) {
        super(new ArrayList<>(images));
    }
}
