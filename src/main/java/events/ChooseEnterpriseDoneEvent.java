package events;

/** Posted when an enterprise server was chosen. */
public class ChooseEnterpriseDoneEvent {
}
