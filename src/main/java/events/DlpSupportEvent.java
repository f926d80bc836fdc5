package events;

/** Posted when the server's DLP support changed. */
public class DlpSupportEvent {
    private final boolean support;

    public DlpSupportEvent(boolean support) {
        this.support = support;
    }

    public boolean getSupport() {
        return support;
    }
}
