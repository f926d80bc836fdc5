package event;

/** Posted when the server's support for the feedback service changed. */
public class ChangeSupportFeedbackEvent {
}
