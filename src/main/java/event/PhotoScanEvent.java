package event;

/** Asks the scanner to decode a QR code from the picture at path. */
public class PhotoScanEvent {
    public final String path;

    public PhotoScanEvent(String path) {
        this.path = path;
    }
}
