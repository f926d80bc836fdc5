package event;

/** Posted when the own user information was refreshed. */
public class RefreshUserEvent {
}
