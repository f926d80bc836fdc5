package ak.im.ui.view;

import java.util.Comparator;

import ak.im.module.Emoticon;

/** Custom emoticons in the order they were added (oldest first). */
public class EmoticonComparator implements Comparator<Emoticon> {
    @Override
    public int compare(Emoticon a, Emoticon b) {
        return Integer.compare(a.time, b.time);
    }
}
