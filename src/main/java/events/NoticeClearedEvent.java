package events;

/** Posted when the notices were cleared. */
public class NoticeClearedEvent {
}
