package events;

/** Posted when the contact list was synchronized. */
public class FriendSyncFinishEvent {
}
