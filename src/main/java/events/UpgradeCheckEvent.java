package events;

/** Posted to check for an app upgrade. */
public class UpgradeCheckEvent {
}
