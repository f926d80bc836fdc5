package events;

/** Posted when the news support changed. */
public class SupportNewsEvent {
}
