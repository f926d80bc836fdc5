package events;

/** Locks (or unlocks) the sliding menu of the main screen. */
public class SlidingLockEvent {
    public final boolean locked;

    public SlidingLockEvent(boolean locked) {
        this.locked = locked;
    }
}
