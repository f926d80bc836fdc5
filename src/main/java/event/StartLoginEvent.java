package event;

/** Posted when a login starts. */
public class StartLoginEvent {
}
