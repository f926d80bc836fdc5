package events;

/** Posted when a bulk destroy of messages finished. */
public class BulkDestroyFinishEvent {
}
