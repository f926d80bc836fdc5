package events;

/** Posted when the log upload failed. */
public class UploadFailedEvent {
}
