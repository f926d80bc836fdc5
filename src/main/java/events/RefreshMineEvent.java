package events;

/** Asks the "me" tab to refresh. */
public class RefreshMineEvent {
}
