package event;

/** Posted (sticky) when the app goes to the background (toBackground) or comes back, with the allowed time away. */
public class LeaveTimeEvent {
    public final boolean toBackground;
    public final long leaveTime;

    public LeaveTimeEvent(boolean toBackground, long leaveTime) {
        this.toBackground = toBackground;
        this.leaveTime = leaveTime;
    }
}
