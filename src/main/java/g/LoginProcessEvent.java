package g;

/** Posted when a login is under way. */
public class LoginProcessEvent {
}
