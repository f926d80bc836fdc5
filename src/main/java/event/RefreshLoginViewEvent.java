package event;

/** Posted to have the login screen refresh its views. */
public class RefreshLoginViewEvent {
}
