package event;

/** Posted when a login that was waiting (device verification) succeeded. */
public class LoginWaitSuccessEvent {
}
