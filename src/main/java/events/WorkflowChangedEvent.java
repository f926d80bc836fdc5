package events;

/** Posted when the approval workflows changed. */
public class WorkflowChangedEvent {
}
