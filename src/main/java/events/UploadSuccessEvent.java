package events;

/** Posted when the log upload succeeded; url is the uploaded file's key. */
public class UploadSuccessEvent {
    public final String url;

    public UploadSuccessEvent(String url) {
        this.url = url;
    }
}
