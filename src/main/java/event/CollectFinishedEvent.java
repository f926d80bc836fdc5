package event;

/** Posted when collecting a message into the cloud favorites finished (either way). */
public class CollectFinishedEvent {
}
