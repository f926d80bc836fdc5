package events;

/** Asks for the login state to be checked; reason tells who asked. */
public class LoginCheckEvent {
    public final String reason;

    public LoginCheckEvent(String reason) {
        this.reason = reason;
    }
}
