package event;

/** Posted when the enterprise server address was changed by hand; payload is the new address. */
public class EnterpriseIpChangedEvent {
    public final String payload;

    public EnterpriseIpChangedEvent(String payload) {
        this.payload = payload;
    }
}
