package events;

/** Posted when the conversations were synchronized. */
public class SessionSyncFinishEvent {
}
