package events;

/** Posted when the customer service changed. */
public class CustomServiceChangedEvent {
}
