package events;

/** The server input chosen for the login screen (empty = the current enterprise id). */
public class LoginInputEvent {
    public final String input;

    public LoginInputEvent(String input) {
        this.input = input;
    }
}
