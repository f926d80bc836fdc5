package event;

/** Posted when the account's phone number changed. */
public class PhoneNumberChangedEvent {
}
