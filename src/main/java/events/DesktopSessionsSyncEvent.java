package events;

/** Posted when the desktop-client sessions were synchronized. */
public class DesktopSessionsSyncEvent {
}
