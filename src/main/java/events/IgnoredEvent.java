package events;

/** An event the main screen receives and ignores. */
public class IgnoredEvent {
}
