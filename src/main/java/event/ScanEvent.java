package event;

/** Result of a scan: type "scan_success" (content = the decoded text), "scan_failed", "invite_code_expired", "other_domain_invite_code". */
public class ScanEvent {
    public final String type;
    public final String content;

    public ScanEvent(String type) {
        this(type, null);
    }

    public ScanEvent(String type, String content) {
        this.type = type;
        this.content = content;
    }
}
