package event;

/** Posted when the server licence changed. */
public class LicenseChangedEvent {
}
