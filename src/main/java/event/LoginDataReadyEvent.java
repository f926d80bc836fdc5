package event;

/**
 * Posted when the data needed after login is loaded; the launcher takes it as its
 * {@link events.BusEvent} (local data loaded) and enters the main screen.
 */
public class LoginDataReadyEvent extends events.BusEvent {
}
