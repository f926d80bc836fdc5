package event;

/** Posted when the data needed after login is loaded. */
public class LoginDataReadyEvent {
}
