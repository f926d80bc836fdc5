package event;

/** Posted when the "search me by phone" privacy option changed. */
public class SearchPhoneChangedEvent {
}
