package events;

/** Posted when group information changed. */
public class GroupInfoChangedEvent {
}
