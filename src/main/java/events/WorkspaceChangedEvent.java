package events;

/** Posted when the workspace changed. */
public class WorkspaceChangedEvent {
}
