package events;

/** Posted when the group list was synchronized. */
public class GroupSyncFinishEvent {
}
