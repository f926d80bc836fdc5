package event;

/** Posted (sticky) when the login sequence is finished. */
public class LoginFinishedEvent {
}
