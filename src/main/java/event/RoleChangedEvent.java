package event;

/** Posted when the account's role changed. */
public class RoleChangedEvent {
}
