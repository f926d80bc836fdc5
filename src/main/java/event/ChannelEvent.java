package event;

/** Posted when a channel changed: operation "vadfasf" = removed. Readers take type/name or operation/channelName, which carry the same values. */
public class ChannelEvent {
    public final String operation;
    public final String channelName;
    public final String type;
    public final String name;

    public ChannelEvent(String operation, String channelName) {
        this.operation = operation;
        this.channelName = channelName;
        this.type = operation;
        this.name = channelName;
    }
}
