package ak.im.ui.view;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import java.util.ArrayList;

/** The pages of the face / emoticon panel. */
public class PagerAdapter extends androidx.viewpager.widget.PagerAdapter {
    private final ArrayList<View> pages;

    public PagerAdapter(ArrayList<View> pages) {
        this.pages = pages != null ? pages : new ArrayList<>();
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View page = pages.get(position);
        if (page.getParent() == null) container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
