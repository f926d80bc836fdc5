package event;

/** Posted when the network state may have changed; source (= action) tells who noticed it, e.g. "cmr-action", "start-on-line". */
public class NetChangeEvent {
    public final String source;
    public final String action;

    private NetChangeEvent(String source) {
        this.source = source;
        this.action = source;
    }

    public static NetChangeEvent getInstance(String source) {
        return new NetChangeEvent(source);
    }
}
