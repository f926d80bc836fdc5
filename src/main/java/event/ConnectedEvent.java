package event;

/** Posted when the connection is up and the data after login is synchronized. */
public class ConnectedEvent {
}
