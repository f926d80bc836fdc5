package events;

/** Posted when the groups were refreshed. */
public class GroupRefreshEvent {
}
