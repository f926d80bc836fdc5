package events;

/** Asks the login screen to go back to the state with server information. */
public class ReturnToHasInfoEvent {
}
