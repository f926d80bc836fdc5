package event;

/** Posted when the connection came back after a loss. */
public class ReconnectedEvent {
}
