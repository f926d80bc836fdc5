package events;

/** Asks the main screen to open the contacts tab. */
public class OpenContactsFragmentEvent {
}
