package events;

/** Posted when the conversation synchronization started. */
public class StartSessionSyncEvent {
}
