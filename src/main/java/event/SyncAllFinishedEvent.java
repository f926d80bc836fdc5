package event;

/** Posted when the synchronization after login finished. */
public class SyncAllFinishedEvent {
}
