package event;

/** Posted to ask for the update check of a scanned server id. */
public class CheckUpdateEvent {
}
