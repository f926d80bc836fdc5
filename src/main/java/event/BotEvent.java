package event;

/** Posted when a bot changed: operation "vadfasf" = removed, "VVBEQVRF" = updated. Readers take type/name or operation/botName, which carry the same values. */
public class BotEvent {
    public final String operation;
    public final String botName;
    public final String type;
    public final String name;

    public BotEvent(String operation, String botName) {
        this.operation = operation;
        this.botName = botName;
        this.type = operation;
        this.name = botName;
    }
}
