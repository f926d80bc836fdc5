package events;

/** Posted when the security mode changed. */
public class SecurityModeChangedEvent {
}
