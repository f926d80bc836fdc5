package events;

/** Posted when a satellite device disconnected. */
public class SatelliteDisconnectEvent {
}
