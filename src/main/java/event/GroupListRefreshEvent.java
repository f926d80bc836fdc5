package event;

/** Posted when the group list was refreshed. */
public class GroupListRefreshEvent {
}
