package events;

/** Asks the login screen to clear the password. */
public class ClearPwdEvent {
}
