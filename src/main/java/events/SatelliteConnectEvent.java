package events;

/** Posted when a satellite device connected. */
public class SatelliteConnectEvent {
}
