/*
 * A text view that turns web addresses in its text into links; the mask is set in both
 * constructors. The static isFileLink accepts only text that is a single http or https link whose
 * path ends in one of the listed extensions, compared without regard to case.
 */
package ak.im.ui.view;

import android.content.Context;
import android.net.Uri;
import android.text.util.Linkify;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Message text with clickable web links. */
public class AKLinkTextView extends AppCompatTextView {
    private static final Set<String> FILE_TYPES = new HashSet<>(Arrays.asList(
            "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt", "zip", "rar", "7z",
            "apk", "epub", "mp3", "mp4", "avi", "mov", "wav"));

    public AKLinkTextView(Context context) {
        super(context);
        setAutoLinkMask(Linkify.WEB_URLS);
    }

    public AKLinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAutoLinkMask(Linkify.WEB_URLS);
    }

    /** True when the whole text is one http(s) link to a file (a document, archive or media). */
    public static boolean isFileLink(String content) {
        if (content == null) return false;
        String text = content.trim();
        // Spaces or line breaks mean the text is more than a bare link, so it is rejected.
        if (text.isEmpty() || text.contains(" ") || text.contains("\n")) return false;
        Uri uri = Uri.parse(text);
        String scheme = uri.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) return false;
        String path = uri.getPath();
        if (path == null) return false;
        int dot = path.lastIndexOf('.');
        // The dot must come after the last slash, so a dot in a folder name does not count. For
        // example, /a.b/file fails and /docs/Report.PDF passes as pdf. A query string is not part
        // of getPath, so it does not affect the check.
        if (dot < 0 || dot < path.lastIndexOf('/')) return false;
        return FILE_TYPES.contains(path.substring(dot + 1).toLowerCase(Locale.ROOT));
    }
}
