/*
 * Android InputFilter that keeps a field to at most maxLen chars by cutting an insertion down to
 * the room left, with a toast each time it cuts.
 */
package ak.im.module;

import ak.im.utils.Log;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.Toast;

import app.AppContextProvider;

/**
 * 限制输入长度的过滤器，超出 maxLen 时截断并提示 overflowHint
 */
public class AKTextLengthInputFilter implements InputFilter {
    private final int maxLen;
    private final String overflowHint;

    public AKTextLengthInputFilter(int maxLen, String overflowHint) {
        this.maxLen = maxLen;
        this.overflowHint = overflowHint;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The room left is maxLen minus the text that stays once dest[dstart, dend) is replaced;
        // e.g. maxLen 10, dest length 8 and 2 chars replaced give keep = 10 - 6 = 4.
        int keep = maxLen - (dest.length() - (dend - dstart));
        if (keep >= end - start) {
            // Returning null tells the framework to accept the source unchanged.
            return null;
        }
        Log.w("AKTextLengthInputFilter", "input exceeds " + maxLen);
        if (AppContextProvider.get() != null) {
            Toast.makeText(AppContextProvider.get(), overflowHint, Toast.LENGTH_SHORT).show();
        }
        if (keep <= 0) {
            return "";
        }
        // From here keep is an end index into source rather than a count.
        keep += start;
        // 不把一个代理对拆成两半
        if (Character.isHighSurrogate(source.charAt(keep - 1))) {
            --keep;
            if (keep == start) {
                return "";
            }
        }
        return source.subSequence(start, keep);
    }
}
