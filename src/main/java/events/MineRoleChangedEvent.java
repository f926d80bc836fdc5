package events;

/** Posted when the own role changed. */
public class MineRoleChangedEvent {
}
