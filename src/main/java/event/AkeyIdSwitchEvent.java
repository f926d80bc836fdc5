package event;

/** Posted when the "search me by akey id" privacy option changed. */
public class AkeyIdSwitchEvent {
}
