package events;

/** Posted when the desktop-client state changed. */
public class DesktopStatusRefreshEvent {
}
