package events;

/** Posted when pulling messages started. */
public class StartPullingEvent {
}
