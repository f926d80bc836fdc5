package g;

/** Posted when an emoticon was sent. */
public class EmoticonSentEvent {
    public final String path;
    public final String emoticonId;

    public EmoticonSentEvent(String path, String emoticonId) {
        this.path = path;
        this.emoticonId = emoticonId;
    }
}
