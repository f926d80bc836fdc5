package events;

/** Posted when a contact was added. */
public class AddUserEvent {
}
