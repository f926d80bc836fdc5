package event;

/** Posted when the placeholder cell of the emoticon panel (no emoticons yet) is tapped. */
public class EmptyEmoticonEvent {
}
