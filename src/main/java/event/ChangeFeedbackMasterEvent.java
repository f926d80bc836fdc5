package event;

/** Posted when the feedback-master role of the account changed; isOld() = the role it had before. */
public class ChangeFeedbackMasterEvent {
    private final boolean old;

    public ChangeFeedbackMasterEvent(boolean old) {
        this.old = old;
    }

    public boolean isOld() {
        return old;
    }
}
