package g;

/** Posted when the server refused a login after an earlier one had succeeded. */
public class LoginErrorEvent {
    public final String description;

    public LoginErrorEvent(String description) {
        this.description = description;
    }
}
