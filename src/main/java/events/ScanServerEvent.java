package events;

/** Asks the login screen to scan for a server. */
public class ScanServerEvent {
}
