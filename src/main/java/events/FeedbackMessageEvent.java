package events;

/** Posted when a feedback message arrived on the login screen. */
public class FeedbackMessageEvent {
}
