package ak.im.utils;

import android.icu.text.Transliterator;

/** Pinyin of Chinese names (for sorting and search). */
public class PinyinUtils {
    private static Transliterator transliterator;

    /** Han characters to their pinyin in lower-case ASCII without tone marks; other text stays. */
    public static synchronized String getPingYin(String text) {
        if (text == null) {
            return "";
        }
        if (transliterator == null) {
            transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII; Lower");
        }
        return transliterator.transliterate(text).replace(" ", "");
    }
}
