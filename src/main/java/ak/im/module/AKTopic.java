/*
 * Data row for a topic, plus a static helper that takes a leading topic from message text.
 */
package ak.im.module;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 会话中的话题（以 "#" 开头的词，如 "#周报/三月"），表 topics 的一行：tp、with、count、ts
 */
public class AKTopic {
    /**
     * Anchored at the start: '#' followed by one or more chars that are neither whitespace nor
     * '#', so "#a#b" gives "#a" and "# a" gives none.
     */
    private static final Pattern TOPIC = Pattern.compile("^#([^\\s#]+)");

    public String topic;
    public int count;
    public String with;
    public long timestamp;

    /**
     * 文本开头的话题（含 "#"），没有时返回 null
     */
    public static String findTopic(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        // Leading whitespace is trimmed first, so " #x" still matches.
        Matcher m = TOPIC.matcher(text.trim());
        return m.find() ? m.group() : null;
    }

    @Override
    public String toString() {
        return "AKTopic{topic='" + topic + "', count=" + count + ", with='" + with + "', timestamp=" + timestamp + '}';
    }
}
