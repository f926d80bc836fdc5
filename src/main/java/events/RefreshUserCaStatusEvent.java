package events;

/** Posted when the user's certificate state changed. */
public class RefreshUserCaStatusEvent {
}
