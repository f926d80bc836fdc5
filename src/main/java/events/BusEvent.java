package events;

/** Posted when the local data of the launcher is loaded. */
public class BusEvent {
}
