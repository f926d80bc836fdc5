package event;

/** Posted when group information was refreshed. */
public class GroupInfoRefreshEvent {
}
