package event;

/** Posted when the customer-service state changed. */
public class CustomServiceEvent {
}
