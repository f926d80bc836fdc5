package event;

/** Posted when the AI auto-reply setting of the feedback service changed. */
public class AiAutoReplyChangedEvent {
}
