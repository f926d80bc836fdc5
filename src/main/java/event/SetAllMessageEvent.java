package event;

/** Posted when all messages were marked read. */
public class SetAllMessageEvent {
}
