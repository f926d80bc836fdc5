package events;

/** Posted when a burn-after-read message was burnt. */
public class BurnAfterReadEvent {
}
