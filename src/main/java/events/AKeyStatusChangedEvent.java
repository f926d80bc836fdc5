package events;

/** Posted when the state of the security key changed. */
public class AKeyStatusChangedEvent {
}
