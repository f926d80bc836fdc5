package events;

/** Posted when requests from other servers wait; count of them. */
public class ReqFromOtherBoxEvent {
    private final int count;

    public ReqFromOtherBoxEvent(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
