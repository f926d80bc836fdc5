package events;

/** Posted when an e-mail address was added to the account. */
public class EmailAddedEvent {
}
